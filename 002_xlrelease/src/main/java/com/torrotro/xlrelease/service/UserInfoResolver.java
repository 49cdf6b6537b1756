package com.torrotro.xlrelease.service;

import com.google.common.base.Strings;
import com.torrotro.xlrelease.repository.sql.SqlUserProfileRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserInfoResolver {

    private SqlUserProfileRepository userProfileRepository;

    @Autowired
    public UserInfoResolver(SqlUserProfileRepository userProfileRepository) {
        this.userProfileRepository = userProfileRepository;
    }

    /**
     * The full name of the user's profile, or the username when the profile has none.
     */
    public String getFullNameOrUsernameOf(String username) {
        if (Strings.isNullOrEmpty(username) || !userProfileRepository.exists(username.toLowerCase())) {
            return username;
        }
        String fullName = userProfileRepository.findById(username.toLowerCase()).getFullName();
        return Strings.isNullOrEmpty(fullName) ? username : fullName;
    }
}
