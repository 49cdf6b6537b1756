/*
 * Reads and writes user profiles in the SQL profile repository. findByUsername returns a fresh,
 * unsaved profile for a user with no row. updateProfile chooses between update and create by the
 * profile's canonical id.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.configuration.UserProfile;
import com.torrotro.xlrelease.repository.sql.SqlUserProfileRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserProfileService {
    private SqlUserProfileRepository userProfileRepository;

    @Autowired
    public UserProfileService(SqlUserProfileRepository userProfileRepository) {
        this.userProfileRepository = userProfileRepository;
    }

    /**
     * The stored profile of the user, or a new one when the user has none yet.
     */
    public UserProfile findByUsername(String username) {
        // Lookups use the lower-cased name, so "Alice" and "alice" find the same row. The fallback
        // profile's id keeps the name as given. A null username throws at toLowerCase.
        if (userProfileRepository.exists(username.toLowerCase())) {
            return userProfileRepository.findById(username.toLowerCase());
        }
        return Type.valueOf(UserProfile.class).getDescriptor().newInstance("Configuration/Users/" + username);
    }

    public void updateProfile(UserProfile profile) {
        // The existence check decides between update and create, so the same call serves both a
        // first save and later edits.
        if (userProfileRepository.exists(profile.getCanonicalId())) {
            userProfileRepository.update(profile);
        } else {
            userProfileRepository.create(profile);
        }
    }
}
