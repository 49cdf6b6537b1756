package com.torrotro.xlrelease.db

import com.torrotro.xlrelease.db.sql.SqlBuilder
import org.springframework.jdbc.core.JdbcTemplate

/**
 * Releases and their activity logs in the archive (reporting) database, as their JSON form.
 */
class ArchivedReleases(jdbcTemplate: JdbcTemplate, dialect: SqlBuilder.Dialect) {

  import ArchivedReleases._

  def exists(releaseId: String): Boolean =
    jdbcTemplate.queryForObject(s"select count(*) from $REPORT_RELEASES_TABLE where $REPORT_RELEASES_ID_COLUMN = ?", classOf[Integer], releaseId) > 0

  /** The JSON form of the archived release, null when it is not archived. */
  def getReleaseJson(releaseId: String): String = first("select RELEASEJSON from REPORT_RELEASES where RELEASEID = ?", releaseId)

  def insertRelease(releaseId: String, releaseJson: String): Unit =
    jdbcTemplate.update("insert into REPORT_RELEASES (RELEASEID, RELEASEJSON) values (?, ?)", releaseId, releaseJson)

  /** The JSON form of the activity logs of the archived release, null when it has none. */
  def getActivityLogsJson(releaseId: String): String = first("select LOGSJSON from REPORT_ACTIVITY_LOGS where RELEASEID = ?", releaseId)

  def insertActivityLogs(releaseId: String, logsJson: String): Unit =
    jdbcTemplate.update("insert into REPORT_ACTIVITY_LOGS (RELEASEID, LOGSJSON) values (?, ?)", releaseId, logsJson)

  private def first(sql: String, releaseId: String): String =
    jdbcTemplate.queryForList(sql, classOf[String], releaseId).stream().findFirst().orElse(null)
}

object ArchivedReleases {
  val REPORT_RELEASES_TABLE = "REPORT_RELEASES"
  val REPORT_RELEASES_ID_COLUMN = "RELEASEID"
}
