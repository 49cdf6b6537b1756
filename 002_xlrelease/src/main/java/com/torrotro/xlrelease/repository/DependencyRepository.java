/*
 * Contract for updating one dependency of a release; SqlDependencyRepository implements it.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.Release;

public interface DependencyRepository {

    void update(Release release, Dependency dependency);
}
