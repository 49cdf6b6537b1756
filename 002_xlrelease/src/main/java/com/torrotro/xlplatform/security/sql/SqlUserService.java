package com.torrotro.xlplatform.security.sql;

import com.torrotro.deployit.security.UserService;
import com.torrotro.xlplatform.repository.sql.Database;

import org.springframework.security.core.userdetails.UserDetails;

/**
 * The server's own users, rows of XL_USERS with their password hashes.
 */
public class SqlUserService implements UserService {
    private Database database;

    public SqlUserService(Database database) {
        this.database = database;
    }

    /**
     * @throws com.torrotro.deployit.exception.NotFoundException when there is no such user
     */
    public UserDetails read(String username) {
        throw new UnsupportedOperationException("issue [sql]");
    }

    @Override
    public void modifyPassword(String username, String newPassword, String oldPassword) {
        throw new UnsupportedOperationException("issue [sql]");
    }
}
