package com.torrotro.deployit.security;

public interface UserService {

    /**
     * @throws IllegalArgumentException when the old password is not the user's password
     */
    void modifyPassword(String username, String newPassword, String oldPassword);
}
