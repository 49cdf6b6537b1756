package com.torrotro.license.service;

/**
 * Gives the licence service what it needs to count configuration items.
 */
public interface LicenseCiCounterFactory {
}
