package com.torrotro.xlrelease.config

import com.typesafe.config.Config
import javax.crypto.SecretKey

import scala.concurrent.duration.FiniteDuration

/**
 * The settings of xl-release.conf (HOCON) over the defaults of reference.conf. With a secret key,
 * encrypted password values are decrypted when read.
 */
class XlrConfig(confFileName: String, secretKey: SecretKey) {

  def getRootConfig: Config = throw new UnsupportedOperationException("issue [migrator]")

  /** Where the server's Java properties file (xl-release-server.conf) is. */
  def confFile_location: String = throw new UnsupportedOperationException("issue [migrator]")

  def repository: XlrConfig.RepositorySettings = throw new UnsupportedOperationException("issue [migrator]")

  def server: XlrConfig.ServerSettings = throw new UnsupportedOperationException("issue [migrator]")

  def timeoutSettings: XlrConfig.TimeoutSettings = throw new UnsupportedOperationException("issue [migrator]")

  def durations_scriptOutputPollingInterval: FiniteDuration = throw new UnsupportedOperationException("issue [migrator]")

  def isScriptSandboxEnabled: Boolean = throw new UnsupportedOperationException("issue [migrator]")

  def reportingUrl: String = throw new UnsupportedOperationException("issue [migrator]")

  def reportingDriver: String = throw new UnsupportedOperationException("issue [migrator]")

  def reportingUsername: String = throw new UnsupportedOperationException("issue [migrator]")

  def reportingPassword: String = throw new UnsupportedOperationException("issue [migrator]")

  def xlrRepositoryJdbcUrl: String = throw new UnsupportedOperationException("issue [migrator]")

  def xlrRepositoryDriver: String = throw new UnsupportedOperationException("issue [migrator]")

  def xlrRepositoryUsername: String = throw new UnsupportedOperationException("issue [migrator]")

  def xlrRepositoryPassword: String = throw new UnsupportedOperationException("issue [migrator]")
}

object XlrConfig {

  /** The configuration of the running server. */
  def getInstance: XlrConfig = throw new UnsupportedOperationException("issue [migrator]")

  /** Reads the file and makes it the configuration of the running server. */
  def bootConfig(confFileName: String): XlrConfig = throw new UnsupportedOperationException("issue [migrator]")

  def apply(confFileName: String): XlrConfig = throw new UnsupportedOperationException("issue [migrator]")

  /** The Jackrabbit repository settings and the work dir, relative to the server home. */
  case class RepositorySettings(config: Config, workDir: String)

  case class ServerSettings(upload: UploadSettings)

  /** maxSize is in megabytes. */
  case class UploadSettings(maxSize: Int) {
    def maxSizeBytes: Long = maxSize * 1024L * 1024L
  }

  case class TimeoutSettings(failureHandlerTimeout: FiniteDuration)
}
