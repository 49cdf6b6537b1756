/*
 * Reads and changes users through the Jackrabbit user manager of the session that the JCR template
 * supplies for each call. Listing collects the IDs of the user authorizables and drops the
 * built-in anonymous one. Changing a password first checks the old password against the stored
 * hash and only then stores the new one.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.jcr.JcrTemplate;
import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.core.security.authentication.CryptedSimpleCredentials;
import org.apache.jackrabbit.core.security.user.PasswordUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import static com.torrotro.deployit.checks.Checks.checkArgument;

/**
 * The users of Jackrabbit's user manager, with their passwords stored as salted hashes. Jackrabbit's
 * own anonymous user is not one of them.
 */
public class JackrabbitUserService implements UserService {

    /**
     * Removed from the listing by exact, case-sensitive ID, so a user named "Anonymous" stays in
     * it.
     */
    private static final String ANONYMOUS = "anonymous";

    private final JcrTemplate jcrTemplate;

    public JackrabbitUserService(JcrTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }

    /**
     * The names of the users, sorted.
     */
    public List<String> listUsernames() {
        return jcrTemplate.execute(session -> {
            List<String> usernames = new ArrayList<>();
            Iterator<Authorizable> users = ((JackrabbitSession) session).getUserManager().findAuthorizables("rep:principalName", null, UserManager.SEARCH_TYPE_USER);
            while (users.hasNext()) {
                usernames.add(users.next().getID());
            }
            usernames.remove(ANONYMOUS);
            // Natural String order, which is case-sensitive: "Zoe" sorts before "adam".
            Collections.sort(usernames);
            return usernames;
        });
    }

    @Override
    public void modifyPassword(String username, String newPassword, String oldPassword) {
        jcrTemplate.execute(session -> {
            // getAuthorizable gives null for an unknown ID, and a group is not a User; both end in
            // NotFoundException.
            Authorizable user = ((JackrabbitSession) session).getUserManager().getAuthorizable(username);
            if (!(user instanceof User)) {
                throw new NotFoundException("User [%s] not found", username);
            }
            String hash = ((CryptedSimpleCredentials) ((User) user).getCredentials()).getPassword();
            // A null old password fails the check before any hash is compared, so the password
            // changes only after a matching old one.
            checkArgument(oldPassword != null && PasswordUtility.isSame(hash, oldPassword), "The old password of [%s] is not correct", username);
            ((User) user).changePassword(newPassword);
            return null;
        });
    }
}
