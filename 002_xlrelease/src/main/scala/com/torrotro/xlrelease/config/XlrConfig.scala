package com.torrotro.xlrelease.config

import com.torrotro.deployit.util.PasswordEncrypter
import com.typesafe.config.{Config, ConfigFactory}
import javax.crypto.SecretKey

import scala.concurrent.duration.{Duration, FiniteDuration}

/**
 * The settings of a HOCON file on the classpath (conf/xl-release.conf) over the defaults of
 * reference.conf. With a secret key, encrypted password values are decrypted when read.
 */
class XlrConfig(confFileName: String, secretKey: SecretKey) {

  private val config: Config = ConfigFactory.parseResources(confFileName).withFallback(ConfigFactory.defaultReference()).resolve()

  def getRootConfig: Config = config

  /** Where the server's Java properties file (xl-release-server.conf) is. */
  def confFile_location: String = config.getString("xl.conf-file.location")

  def repository: XlrConfig.RepositorySettings =
    XlrConfig.RepositorySettings(config.getConfig("xl.repository.jackrabbit"), config.getString("xl.repository.workDir"))

  def server: XlrConfig.ServerSettings = XlrConfig.ServerSettings(XlrConfig.UploadSettings(config.getInt("xl.server.upload.max-size")))

  def timeoutSettings: XlrConfig.TimeoutSettings = XlrConfig.TimeoutSettings(duration("xl.timeouts.failureHandlerTimeout"))

  def durations_scriptOutputPollingInterval: FiniteDuration = duration("xl.durations.script-output-polling-interval")

  def isScriptSandboxEnabled: Boolean = config.getBoolean("xl.security.scripting.sandbox.enabled")

  def reportingUrl: String = config.getString("xl.reporting.db-url")

  def reportingDriver: String = config.getString("xl.reporting.db-driver-classname")

  def reportingUsername: String = config.getString("xl.reporting.db-username")

  def reportingPassword: String = password("xl.reporting.db-password")

  def xlrRepositoryJdbcUrl: String = config.getString("xl.database.db-url")

  def xlrRepositoryDriver: String = config.getString("xl.database.db-driver-classname")

  def xlrRepositoryUsername: String = config.getString("xl.database.db-username")

  def xlrRepositoryPassword: String = password("xl.database.db-password")

  private def duration(path: String): FiniteDuration = Duration.fromNanos(config.getDuration(path).toNanos)

  private def password(path: String): String =
    if (secretKey == null) config.getString(path) else new PasswordEncrypter(secretKey).ensureDecrypted(config.getString(path))
}

object XlrConfig {

  private var instance: XlrConfig = _

  /** The configuration of the running server. */
  def getInstance: XlrConfig = instance

  /** Reads the file and makes it the configuration of the running server. */
  def bootConfig(confFileName: String): XlrConfig = {
    instance = apply(confFileName)
    instance
  }

  def apply(confFileName: String): XlrConfig = new XlrConfig(confFileName, null)

  /** The Jackrabbit repository settings and the work dir, relative to the server home. */
  case class RepositorySettings(config: Config, workDir: String)

  case class ServerSettings(upload: UploadSettings)

  /** maxSize is in megabytes. */
  case class UploadSettings(maxSize: Int) {
    def maxSizeBytes: Long = maxSize * 1024L * 1024L
  }

  case class TimeoutSettings(failureHandlerTimeout: FiniteDuration)
}
