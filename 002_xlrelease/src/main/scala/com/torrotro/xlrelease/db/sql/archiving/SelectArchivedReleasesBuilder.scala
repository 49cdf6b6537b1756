package com.torrotro.xlrelease.db.sql.archiving

import com.torrotro.xlrelease.db.ArchivedReleases
import com.torrotro.xlrelease.db.sql.SqlBuilder

/**
 * Selects the given columns of the archived releases table.
 */
class SelectArchivedReleasesBuilder(columns: Seq[String], dialect: SqlBuilder.Dialect) extends SqlBuilder(dialect) {

  override protected def select: (String, Seq[Any]) = (s"select ${columns.mkString(", ")} from ${ArchivedReleases.REPORT_RELEASES_TABLE}", Seq.empty)
}
