package com.torrotro.xlrelease.repository.sql.persistence;

import com.torrotro.xlrelease.db.sql.SqlBuilder;
import com.torrotro.xlrelease.domain.Release;
import org.springframework.jdbc.core.JdbcTemplate;

import java.util.List;

/**
 * The gate dependencies of releases and the ids of their targets, in XLR_DEPENDENCIES.
 */
public class DependencyPersistence {
    private JdbcTemplate jdbcTemplate;
    private SqlBuilder.Dialect dialect;

    public DependencyPersistence(JdbcTemplate jdbcTemplate, SqlBuilder.Dialect dialect) {
        this.jdbcTemplate = jdbcTemplate;
        this.dialect = dialect;
    }

    /**
     * Replaces the dependencies stored for the release with those of its gates.
     */
    public void replace(Release release) {
        jdbcTemplate.update("DELETE FROM XLR_DEPENDENCIES WHERE RELEASE_ID = ?", release.getId());
        release.getAllGates().stream().flatMap(gate -> gate.getDependencies().stream()).forEach(dependency -> jdbcTemplate.update(
                "INSERT INTO XLR_DEPENDENCIES (ID, RELEASE_ID, TARGET_ID) VALUES (?, ?, ?)", dependency.getId(), release.getId(), dependency.getTargetId()));
    }

    public String findTargetId(String dependencyId) {
        List<String> ids = jdbcTemplate.queryForList("SELECT TARGET_ID FROM XLR_DEPENDENCIES WHERE ID = ?", String.class, dependencyId);
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * The releases with a gate that depends on the item or on a phase or task of it.
     */
    public List<String> findReleaseIdsByTargetId(String targetId) {
        return jdbcTemplate.queryForList("SELECT DISTINCT RELEASE_ID FROM XLR_DEPENDENCIES WHERE TARGET_ID = ? OR TARGET_ID LIKE ?", String.class, targetId, targetId + "/%");
    }
}
