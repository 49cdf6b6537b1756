/*
 * Picks the SQL dialect by asking one connection of the template for its product name, lowercasing
 * it and matching it against known substrings.
 */
package com.torrotro.xlrelease.db.sql;

import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Tells the dialect from the product name of the database behind the template.
 */
public class SqlDialectDetector {

    public SqlBuilder.Dialect detectSqlDialect(JdbcTemplate jdbcTemplate) {
        String product = jdbcTemplate.execute((ConnectionCallback<String>) connection -> connection.getMetaData().getDatabaseProductName()).toLowerCase();
        if (product.contains("oracle")) {
            return new SqlBuilder.OracleDialect();
        } else if (product.contains("postgres")) {
            return new SqlBuilder.PostgreSqlDialect();
        } else if (product.contains("mysql") || product.contains("mariadb")) {
            return new SqlBuilder.MySqlDialect();
        }
        // A product that matches none of the names above, H2 included, gets the H2 dialect. The
        // checks run in order, so the first match wins.
        return new SqlBuilder.H2Dialect();
    }
}
