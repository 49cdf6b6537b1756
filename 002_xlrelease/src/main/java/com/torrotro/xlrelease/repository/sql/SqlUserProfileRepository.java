package com.torrotro.xlrelease.repository.sql;

import com.torrotro.xlrelease.configuration.UserProfile;
import com.torrotro.xlrelease.repository.sql.persistence.UserProfilePersistence;

public class SqlUserProfileRepository {
    private UserProfilePersistence userProfilePersistence;

    public SqlUserProfileRepository(UserProfilePersistence userProfilePersistence) {
        this.userProfilePersistence = userProfilePersistence;
    }

    public boolean exists(String canonicalId) {
        throw new UnsupportedOperationException("issue [sql]");
    }

    public void create(UserProfile profile) {
        throw new UnsupportedOperationException("issue [sql]");
    }
}
