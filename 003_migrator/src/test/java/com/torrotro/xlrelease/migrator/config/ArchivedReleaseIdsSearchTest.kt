/*
 * Fills an in-memory H2 archive table with three release ids inserted out of order. It checks that
 * searchReleaseIds, given a page size and an offset, returns them sorted by id one page at a time,
 * with no id repeated and an empty list past the end.
 */
package com.torrotro.xlrelease.migrator.config

import com.torrotro.xlrelease.db.XLReleaseDbInitializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.jdbc.datasource.DriverManagerDataSource

class ArchivedReleaseIdsSearchTest {

    @Test
    fun `M2 pages archived release ids in id order without overlap`() {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, since
        // DriverManagerDataSource opens a new connection for each use.
        val dataSource = DriverManagerDataSource("jdbc:h2:mem:archivedReleaseIds;DB_CLOSE_DELAY=-1")
        XLReleaseDbInitializer("com/torrotro/xlrelease/db/archivingTables.yaml", dataSource).init()
        val db = ServicesFactory.dbBeans(dataSource)!!
        listOf("Applications/Release3", "Applications/Release1", "Applications/Release2").forEach {
            db.jdbcTemplate.update("INSERT INTO REPORT_RELEASES (RELEASEID, RELEASEJSON) VALUES (?, ?)", it, "{}")
        }
        val search = ArchivedReleaseIdsSearch(db.jdbcTemplate, db.dialect)

        assertEquals(listOf("Applications/Release1", "Applications/Release2"), search.searchReleaseIds(2, 0))
        // An offset of 2 starts after the first page, so only Release3 remains.
        assertEquals(listOf("Applications/Release3"), search.searchReleaseIds(2, 2))
        // Offset 4 is past the three rows, which gives the empty result that ends a paging loop.
        assertEquals(emptyList<String>(), search.searchReleaseIds(2, 4))
    }
}
