/*
 * Reads one page of archived release ids, sorted ascending by id. The query is built by the
 * archived-releases SQL builder and run through JdbcTemplate, with Java and Scala collections
 * converted in both directions around the builder.
 */
package com.torrotro.xlrelease.migrator.config

import com.torrotro.xlrelease.db.ArchivedReleases
import com.torrotro.xlrelease.db.sql.SqlBuilder
import com.torrotro.xlrelease.db.sql.archiving.SelectArchivedReleasesBuilder
import org.springframework.jdbc.core.JdbcTemplate
import scala.collection.JavaConverters

class ArchivedReleaseIdsSearch(private val jdbcTemplate: JdbcTemplate, val dialect: SqlBuilder.Dialect) {
    fun searchReleaseIds(limit: Long, offset: Long): List<String> {
        val allColumns = listOf(ArchivedReleases.REPORT_RELEASES_ID_COLUMN())
        // The builder takes a Scala sequence, so the one-column Java list is converted first.
        val allColumnsScala = JavaConverters.collectionAsScalaIterableConverter(allColumns).asScala().toSeq()

        val sqlPair = SelectArchivedReleasesBuilder(allColumnsScala, dialect)
                .orderBy("${ArchivedReleases.REPORT_RELEASES_ID_COLUMN()} ASC")
                .limitAndOffset(limit, offset)
                .build()

        // build() returns a pair: the SQL text first and its bind parameters second.
        val rawSql = sqlPair._1()

        // On Oracle the query selects the id column explicitly instead of all columns.
        val sql =
                if (dialect is SqlBuilder.OracleDialect) rawSql.replace("select * ", "select ${ArchivedReleases.REPORT_RELEASES_ID_COLUMN()} ")
                else rawSql

        val javaParams = JavaConverters.asJavaCollection(sqlPair._2())

        // Each row's single column is read as a String, and an empty page gives an empty list.
        return jdbcTemplate.queryForList(sql, javaParams.toTypedArray(), String::class.java)
    }

}
