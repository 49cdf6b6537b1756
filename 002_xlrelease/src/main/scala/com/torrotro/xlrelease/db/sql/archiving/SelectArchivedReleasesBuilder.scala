package com.torrotro.xlrelease.db.sql.archiving

import com.torrotro.xlrelease.db.sql.SqlBuilder

/**
 * Selects the given columns of the archived releases table.
 */
class SelectArchivedReleasesBuilder(columns: Seq[String], dialect: SqlBuilder.Dialect) extends SqlBuilder(dialect)
