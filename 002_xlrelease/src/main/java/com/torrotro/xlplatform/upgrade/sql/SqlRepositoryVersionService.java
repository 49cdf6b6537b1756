/*
 * Stores one version string per component in XL_VERSION. A write updates the component's row or,
 * if none exists, inserts one; a read looks the row up by component name.
 */
package com.torrotro.xlplatform.upgrade.sql;

import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlplatform.repository.sql.Database;
import org.springframework.jdbc.core.JdbcTemplate;

import java.util.List;

/**
 * The data versions of the components, in XL_VERSION.
 */
public class SqlRepositoryVersionService {
    private JdbcTemplate jdbcTemplate;

    public SqlRepositoryVersionService(Database database) {
        this.jdbcTemplate = new JdbcTemplate(database.getDataSource());
    }

    public void storeVersionOfComponent(Version version) {
        // update returns the number of rows changed. 0 means the component has no row yet, so one
        // is inserted.
        if (jdbcTemplate.update("UPDATE XL_VERSION SET VERSION = ? WHERE COMPONENT = ?", version.getVersion(), version.getComponent()) == 0) {
            jdbcTemplate.update("INSERT INTO XL_VERSION (COMPONENT, VERSION) VALUES (?, ?)", version.getComponent(), version.getVersion());
        }
    }

    /**
     * Null when no version of the component is stored.
     */
    public Version readVersionOfComponent(String component) {
        List<String> versions = jdbcTemplate.queryForList("SELECT VERSION FROM XL_VERSION WHERE COMPONENT = ?", String.class, component);
        // If several rows match, the first one returned is used.
        return versions.isEmpty() ? null : Version.valueOf(component, versions.get(0));
    }
}
