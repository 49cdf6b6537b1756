/*
 * Declares the licence operations: reading the licence, product and valid period, checking expiry,
 * setting up counting from a counter factory, validating the current or a given licence, starting
 * and rolling back counting transactions, and reloading.
 */
package com.torrotro.license.service;

import com.torrotro.license.License;
import com.torrotro.license.LicenseCiCounter;
import org.joda.time.Period;

public interface LicenseService {

    License getLicense();

    String getProduct();

    boolean isLicenseExpired();

    Period getValidPeriod();

    void initialize(LicenseCiCounterFactory ciCounterFactory);

    LicenseCiCounter getCounter();

    void validate();

    void validate(License license);

    LicenseTransaction startTransaction();

    void rollbackTransaction(LicenseTransaction transaction);

    void reload();
}
