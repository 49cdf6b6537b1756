package com.torrotro.xlrelease.events;

/**
 * A change made by a script or a task update (e.g. new variable values), applied and published
 * once the change is accepted.
 */
public interface XLReleaseOperation {
}
