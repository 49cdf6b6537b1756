/*
 * License service with fixed answers: a dummy license for product xl-release that is never expired
 * and is valid for one day. Validation, initialisation, reload and rollback do nothing.
 */
package com.torrotro.xlrelease.migrator.config

import com.torrotro.license.DummyLicense
import com.torrotro.license.License
import com.torrotro.license.LicenseCiCounter
import com.torrotro.license.service.LicenseCiCounterFactory
import com.torrotro.license.service.LicenseService
import com.torrotro.license.service.LicenseTransaction
import org.joda.time.Period

@Suppress("UNUSED")
class NoLicenseService : LicenseService {
    /**
     * One counter is created per instance, and getCounter returns that same counter on every call.
     */
    private val licenseCiCounter = LicenseCiCounter()

    override fun getLicense(): License = DummyLicense.create()
    override fun getProduct() = "xl-release"
    override fun isLicenseExpired() = false
    override fun getValidPeriod(): Period = Period.days(1)
    override fun initialize(ciCounterFactory: LicenseCiCounterFactory) { }
    override fun getCounter() = licenseCiCounter
    override fun validate() { }
    override fun rollbackTransaction(transaction: LicenseTransaction) { }
    /**
     * Each call returns a new transaction, which rollbackTransaction then ignores.
     */
    override fun startTransaction(): LicenseTransaction = LicenseTransaction()
    override fun reload() { }
    override fun validate(license: License) { }
}
