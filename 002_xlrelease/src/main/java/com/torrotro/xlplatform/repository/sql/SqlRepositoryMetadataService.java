package com.torrotro.xlplatform.repository.sql;

/**
 * Metadata of the SQL repository, such as its repository id.
 */
public class SqlRepositoryMetadataService {
    private Database database;

    public SqlRepositoryMetadataService(Database database) {
        this.database = database;
    }

    public void saveRepositoryId(String repositoryId) {
        throw new UnsupportedOperationException("issue [sql]");
    }
}
