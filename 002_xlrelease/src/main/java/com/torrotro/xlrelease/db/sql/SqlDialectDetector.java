package com.torrotro.xlrelease.db.sql;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Tells the dialect from the product name of the database behind the template.
 */
public class SqlDialectDetector {

    public SqlBuilder.Dialect detectSqlDialect(JdbcTemplate jdbcTemplate) {
        throw new UnsupportedOperationException("issue [sql]");
    }
}
