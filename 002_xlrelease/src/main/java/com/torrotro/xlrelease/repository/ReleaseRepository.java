/*
 * Contract for reading releases and templates by id; SqlReleaseRepository implements it.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.Release;

public interface ReleaseRepository {

    Release findById(String releaseId);

    boolean exists(String releaseId);

    boolean isTemplate(String releaseId);
}
