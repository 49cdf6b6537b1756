package com.torrotro.license.service;

/**
 * The counts that a repository change adds, undone by rolling the transaction back.
 */
public class LicenseTransaction {
}
