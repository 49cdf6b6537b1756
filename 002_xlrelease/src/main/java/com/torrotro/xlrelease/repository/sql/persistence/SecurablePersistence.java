/*
 * Reads and writes the SECURITY_UID column of any table that has ID and SECURITY_UID columns, on
 * behalf of the table-specific persistence classes.
 */
package com.torrotro.xlrelease.repository.sql.persistence;

import com.torrotro.xlrelease.db.sql.SqlBuilder;
import org.springframework.jdbc.core.JdbcTemplate;

import java.util.List;

/**
 * The security uid of folders and releases: set on one that holds permissions of its own.
 */
public class SecurablePersistence {
    private JdbcTemplate jdbcTemplate;
    private SqlBuilder.Dialect dialect;

    public SecurablePersistence(JdbcTemplate jdbcTemplate, SqlBuilder.Dialect dialect) {
        this.jdbcTemplate = jdbcTemplate;
        this.dialect = dialect;
    }

    /**
     * Package-private: callers in this package, such as FolderPersistence, supply the table name,
     * which is joined into the SQL text while the id is bound as a parameter.
     */
    String getSecurityUid(String table, String id) {
        List<String> uids = jdbcTemplate.queryForList("SELECT SECURITY_UID FROM " + table + " WHERE ID = ?", String.class, id);
        // Null when no row has the id.
        return uids.isEmpty() ? null : uids.get(0);
    }

    void setSecurityUid(String table, String id, String securityUid) {
        jdbcTemplate.update("UPDATE " + table + " SET SECURITY_UID = ? WHERE ID = ?", securityUid, id);
    }
}
