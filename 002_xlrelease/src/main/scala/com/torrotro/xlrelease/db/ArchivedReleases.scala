package com.torrotro.xlrelease.db

import com.torrotro.xlrelease.db.sql.SqlBuilder
import org.springframework.jdbc.core.JdbcTemplate

/**
 * Releases and their attachments in the archive (reporting) database.
 */
class ArchivedReleases(jdbcTemplate: JdbcTemplate, dialect: SqlBuilder.Dialect) {

  def exists(releaseId: String): Boolean = throw new UnsupportedOperationException("issue [sql]")
}

object ArchivedReleases {
  val REPORT_RELEASES_ID_COLUMN = "RELEASEID"
}
