/*
 * Stores user profiles as JSON strings keyed by canonical id, converting in both directions with
 * PasswordEncryptingCiConverter and delegating the SQL to UserProfilePersistence.
 */
package com.torrotro.xlrelease.repository.sql;

import com.torrotro.deployit.core.xml.PasswordEncryptingCiConverter;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.configuration.UserProfile;
import com.torrotro.xlrelease.repository.sql.persistence.UserProfilePersistence;

/**
 * User profiles in SQL, by canonical id.
 */
public class SqlUserProfileRepository {
    private UserProfilePersistence userProfilePersistence;

    public SqlUserProfileRepository(UserProfilePersistence userProfilePersistence) {
        this.userProfilePersistence = userProfilePersistence;
    }

    public boolean exists(String canonicalId) {
        // Existence is judged by the stored content, so a row whose CONTENT is null counts as
        // missing.
        return userProfilePersistence.findContent(canonicalId) != null;
    }

    public void create(UserProfile profile) {
        // A new converter is made on each call; create and update write the same JSON form and
        // differ only in issuing an insert or an update.
        userProfilePersistence.insert(profile.getCanonicalId(), new PasswordEncryptingCiConverter().toJson(profile));
    }

    public void update(UserProfile profile) {
        userProfilePersistence.update(profile.getCanonicalId(), new PasswordEncryptingCiConverter().toJson(profile));
    }

    public UserProfile findById(String canonicalId) {
        String content = userProfilePersistence.findContent(canonicalId);
        // findContent gives null for an unknown id, and that null becomes a NotFoundException
        // instead of being returned.
        if (content == null) {
            throw new NotFoundException("User profile [%s] not found", canonicalId);
        }
        return new PasswordEncryptingCiConverter().fromJson(content);
    }
}
