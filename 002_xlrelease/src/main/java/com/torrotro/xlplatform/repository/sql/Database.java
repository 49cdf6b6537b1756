package com.torrotro.xlplatform.repository.sql;

import com.torrotro.xlrelease.db.sql.SqlBuilder;

import javax.sql.DataSource;

/**
 * A SQL database of the platform (users, roles, permissions, versions): its data source and dialect.
 */
public class Database {
    private final DataSource dataSource;
    private final SqlBuilder.Dialect dialect;

    public Database(DataSource dataSource, SqlBuilder.Dialect dialect) {
        this.dataSource = dataSource;
        this.dialect = dialect;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public SqlBuilder.Dialect getDialect() {
        return dialect;
    }
}
