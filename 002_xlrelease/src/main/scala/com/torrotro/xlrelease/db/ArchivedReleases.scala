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
}

object ArchivedReleases {
  val REPORT_RELEASES_TABLE = "REPORT_RELEASES"
  val REPORT_RELEASES_ID_COLUMN = "RELEASEID"
}
