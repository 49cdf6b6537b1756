package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.configuration.UserProfile;

import org.springframework.stereotype.Service;

@Service
public class UserProfileService {

    public UserProfile findByUsername(String username) {
        throw new UnsupportedOperationException("issue [config]");
    }

    public void updateProfile(UserProfile profile) {
        throw new UnsupportedOperationException("issue [config]");
    }
}
