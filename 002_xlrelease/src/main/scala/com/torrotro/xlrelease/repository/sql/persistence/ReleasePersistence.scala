/*
 * Stores releases and templates as rows of XLR_RELEASES keyed by ID, holding folder, status and
 * JSON content, through JdbcTemplate statements. The single-value reads give null when no row
 * matches. Security uids are delegated to SecurablePersistence with this table's name.
 */
package com.torrotro.xlrelease.repository.sql.persistence

import com.torrotro.xlrelease.db.sql.SqlBuilder
import org.springframework.jdbc.core.JdbcTemplate

/**
 * Releases and templates, in XLR_RELEASES: their folder, status and JSON form.
 */
class ReleasePersistence(securablePersistence: SecurablePersistence,
                         folderPersistence: FolderPersistence,
                         val jdbcTemplate: JdbcTemplate,
                         dialect: SqlBuilder.Dialect) {

  /**
   * The table name handed to SecurablePersistence, so it knows whose rows it touches.
   */
  private val TABLE = "XLR_RELEASES"

  def insert(id: String, folderId: String, status: String, content: String): Unit =
    // The folder is set only here; update leaves FOLDER_ID unchanged.
    jdbcTemplate.update("INSERT INTO XLR_RELEASES (ID, FOLDER_ID, STATUS, CONTENT) VALUES (?, ?, ?, ?)", id, folderId, status, content)

  def update(id: String, status: String, content: String): Unit =
    jdbcTemplate.update("UPDATE XLR_RELEASES SET STATUS = ?, CONTENT = ? WHERE ID = ?", status, content, id)

  def exists(id: String): Boolean =
    // COUNT(*) of matching rows, so any match at all gives true.
    jdbcTemplate.queryForObject("SELECT COUNT(*) FROM XLR_RELEASES WHERE ID = ?", classOf[Integer], id) > 0

  /**
   * The JSON form of the release, null when there is no such release.
   */
  def findContent(id: String): String =
    // The first of the list, so no row gives null rather than the exception queryForObject throws.
    jdbcTemplate.queryForList("SELECT CONTENT FROM XLR_RELEASES WHERE ID = ?", classOf[String], id).stream().findFirst().orElse(null)

  def findIds(): java.util.List[String] = jdbcTemplate.queryForList("SELECT ID FROM XLR_RELEASES", classOf[String])

  def findStatus(id: String): String =
    jdbcTemplate.queryForList("SELECT STATUS FROM XLR_RELEASES WHERE ID = ?", classOf[String], id).stream().findFirst().orElse(null)

  def findIdsByStatuses(statuses: java.util.List[String]): java.util.List[String] =
    // One placeholder per status: two statuses give "IN (?, ?)", bound in list order.
    jdbcTemplate.queryForList(s"SELECT ID FROM XLR_RELEASES WHERE STATUS IN (${Seq.fill(statuses.size)("?").mkString(", ")}) ORDER BY ID",
      classOf[String], statuses.toArray: _*)

  def getSecurityUid(id: String): String = securablePersistence.getSecurityUid(TABLE, id)

  def setSecurityUid(id: String, securityUid: String): Unit = securablePersistence.setSecurityUid(TABLE, id, securityUid)
}
