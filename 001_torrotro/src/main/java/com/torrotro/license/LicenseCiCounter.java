package com.torrotro.license;

/**
 * Counts the configuration items that a licence limits.
 */
public class LicenseCiCounter {
}
