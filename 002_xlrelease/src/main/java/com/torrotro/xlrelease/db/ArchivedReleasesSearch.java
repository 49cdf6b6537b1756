/*
 * Holds the JDBC template, permission enforcer, SQL dialect, role service and configuration that a
 * search of archived releases works with; the constructor stores them in fields and does nothing
 * else.
 */
package com.torrotro.xlrelease.db;

import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.db.sql.SqlBuilder;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Searches the archived releases that the logged-in user may see.
 */
public class ArchivedReleasesSearch {
    private JdbcTemplate jdbcTemplate;
    private PermissionEnforcer permissionEnforcer;
    private SqlBuilder.Dialect dialect;
    private RoleService roleService;
    private XlrConfig xlrConfig;

    /**
     * Each argument is stored exactly as given, with no null check.
     */
    public ArchivedReleasesSearch(JdbcTemplate jdbcTemplate, PermissionEnforcer permissionEnforcer, SqlBuilder.Dialect dialect,
                                  RoleService roleService, XlrConfig xlrConfig) {
        this.jdbcTemplate = jdbcTemplate;
        this.permissionEnforcer = permissionEnforcer;
        this.dialect = dialect;
        this.roleService = roleService;
        this.xlrConfig = xlrConfig;
    }
}
