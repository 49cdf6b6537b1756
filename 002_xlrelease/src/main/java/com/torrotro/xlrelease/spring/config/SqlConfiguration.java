package com.torrotro.xlrelease.spring.config;

import com.torrotro.xlplatform.repository.sql.Database;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.db.sql.SqlBuilder;

import javax.sql.DataSource;

import org.springframework.context.annotation.Configuration;

/**
 * The SQL databases of the server and the beans built on them.
 */
@Configuration
public class SqlConfiguration {

    /**
     * The platform's database (users, roles, permissions, versions) in the releases database.
     */
    public Database xlrRepositoryDatabase(DataSource dataSource, SqlBuilder.Dialect dialect, XlrConfig xlrConfig) {
        throw new UnsupportedOperationException("issue [sql]");
    }
}
