/*
 * Keeps local users as username and password-hash rows in XL_USERS. Hashing and comparison go
 * through one shared encoder that delegates to Jackrabbit's PasswordUtility. create stores the
 * encoded password. modifyPassword gets the stored hash through read, checks the old password
 * against it, and only then writes the new hash.
 */
package com.torrotro.xlplatform.security.sql;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.security.UserService;
import com.torrotro.xlplatform.repository.sql.Database;
import org.apache.jackrabbit.core.security.user.PasswordUtility;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.password.PasswordEncoder;

import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * The server's own users, rows of XL_USERS with their password hashes. The hashes are
 * Jackrabbit's, so users that come from the JCR repository keep their passwords.
 */
public class SqlUserService implements UserService {

    /**
     * The encoder is public and static so other code can encode and check passwords the same way.
     * PasswordEncoder.encode can't throw a checked exception, so a missing hash algorithm is
     * rethrown as an IllegalStateException.
     */
    public static final PasswordEncoder PASSWORD_ENCODER = new PasswordEncoder() {
        @Override
        public String encode(CharSequence rawPassword) {
            try {
                return PasswordUtility.buildPasswordHash(rawPassword.toString());
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean matches(CharSequence rawPassword, String passwordHash) {
            // The stored hash is passed first and the raw password second.
            return PasswordUtility.isSame(passwordHash, rawPassword.toString());
        }
    };

    private JdbcTemplate jdbcTemplate;

    public SqlUserService(Database database) {
        this.jdbcTemplate = new JdbcTemplate(database.getDataSource());
    }

    /**
     * @throws com.torrotro.deployit.exception.NotFoundException when there is no such user
     */
    public UserDetails read(String username) {
        // queryForList returns an empty list for an unknown user, so that case reaches the
        // NotFoundException below. queryForObject would have thrown EmptyResultDataAccessException
        // instead.
        List<String> passwords = jdbcTemplate.queryForList("SELECT PASSWORD FROM XL_USERS WHERE USERNAME = ?", String.class, username);
        if (passwords.isEmpty()) {
            throw new NotFoundException("User [%s] not found", username);
        }
        // The password field holds the stored hash, not the raw text. Every user gets the single
        // authority ROLE_USER.
        return User.withUsername(username).password(passwords.get(0)).authorities("ROLE_USER").build();
    }

    public void create(String username, String password) {
        jdbcTemplate.update("INSERT INTO XL_USERS (USERNAME, PASSWORD) VALUES (?, ?)", username, PASSWORD_ENCODER.encode(password));
    }

    @Override
    public void modifyPassword(String username, String newPassword, String oldPassword) {
        // read throws NotFoundException for an unknown user before any comparison is made. A wrong
        // old password leaves the row untouched.
        if (!PASSWORD_ENCODER.matches(oldPassword, read(username).getPassword())) {
            throw new IllegalArgumentException("The previous password is not correct");
        }
        jdbcTemplate.update("UPDATE XL_USERS SET PASSWORD = ? WHERE USERNAME = ?", PASSWORD_ENCODER.encode(newPassword), username);
    }
}
