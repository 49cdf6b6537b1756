package com.torrotro.xlrelease.service;

import com.google.common.base.Strings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserInfoResolver {

    private UserProfileService userProfileService;

    @Autowired
    public UserInfoResolver(UserProfileService userProfileService) {
        this.userProfileService = userProfileService;
    }

    /**
     * The full name of the user's profile, or the username when the profile has none.
     */
    public String getFullNameOrUsernameOf(String username) {
        String fullName = Strings.isNullOrEmpty(username) ? null : userProfileService.findByUsername(username).getFullName();
        return Strings.isNullOrEmpty(fullName) ? username : fullName;
    }
}
