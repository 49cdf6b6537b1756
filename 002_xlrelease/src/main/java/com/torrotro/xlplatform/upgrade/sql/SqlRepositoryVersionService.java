package com.torrotro.xlplatform.upgrade.sql;

import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlplatform.repository.sql.Database;

/**
 * The data versions of the components, stored in SQL.
 */
public class SqlRepositoryVersionService {
    private Database database;

    public SqlRepositoryVersionService(Database database) {
        this.database = database;
    }

    public void storeVersionOfComponent(Version version) {
        throw new UnsupportedOperationException("issue [sql]");
    }
}
