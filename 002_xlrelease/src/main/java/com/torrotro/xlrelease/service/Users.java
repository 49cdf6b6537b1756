package com.torrotro.xlrelease.service;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlplatform.security.sql.SqlUserService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Users {
    private SqlUserService userService;

    @Autowired
    public Users(SqlUserService userService) {
        this.userService = userService;
    }

    /**
     * Whether the user is one of the server's own users, whose password the server keeps.
     */
    public boolean userExistsInRepository(String username) {
        try {
            userService.read(username);
            return true;
        } catch (NotFoundException e) {
            return false;
        }
    }
}
