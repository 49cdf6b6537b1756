package com.torrotro.xlrelease.repository;

/**
 * Which copy of a restarted phase a restart starts from: a restarted phase is copied, so a
 * phase can have an original and later versions.
 */
public enum PhaseVersion {
    LATEST, ORIGINAL, ALL
}
