/*
 * Reads and updates the profile of the currently authenticated user, who is resolved from
 * Permissions in both methods rather than taken from the request. Saving copies the editable
 * fields onto the stored profile and persists them. It then may change the password, and clears
 * persistent tokens when that succeeds. Both responses report whether the user exists in the
 * repository.
 */
package com.torrotro.xlrelease.api.internal;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.UserService;
import com.torrotro.xlrelease.api.v1.forms.UserAccount;
import com.torrotro.xlrelease.configuration.UserProfile;
import com.torrotro.xlrelease.repository.CustomPersistentTokenRepository;
import com.torrotro.xlrelease.service.UserProfileService;
import com.torrotro.xlrelease.service.Users;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Path("/profile")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
public class ProfileResource {
    private UserProfileService userProfileService;
    private UserService userService;
    private Users users;
    private CustomPersistentTokenRepository customPersistentTokenRepository;

    @Autowired
    public ProfileResource(UserProfileService userProfileService, UserService userService, Users users, CustomPersistentTokenRepository customPersistentTokenRepository) {
        this.userProfileService = userProfileService;
        this.userService = userService;
        this.users = users;
        this.customPersistentTokenRepository = customPersistentTokenRepository;
    }

    @GET
    public UserAccount getProfile() {
        String authenticatedUsername = Permissions.getAuthenticatedUserName();
        UserProfile userProfile = userProfileService.findByUsername(authenticatedUsername);
        // The boolean tells the client whether the user exists in the repository. The same test
        // decides in saveProfile whether a password change is attempted.
        return new UserAccount(userProfile.getName(), userProfile, users.userExistsInRepository(authenticatedUsername));
    }

    @PUT
    public UserAccount saveProfile(UserAccount account) {
        String authenticatedUsername = Permissions.getAuthenticatedUserName();
        UserProfile profile = userProfileService.findByUsername(authenticatedUsername);
        profile.setEmail(account.getEmail());
        profile.setFullName(account.getFullName());
        profile.setDateFormat(account.getDateFormat());
        profile.setTimeFormat(account.getTimeFormat());
        profile.setFirstDayOfWeek(account.getFirstDayOfWeek());
        // The profile is saved before the password step. Any exception from that step is therefore
        // raised after this update has already been called.
        userProfileService.updateProfile(profile);
        // A password is changed only for users in the repository. For other users, a supplied
        // password is ignored without an error.
        if (account.hasPassword() && users.userExistsInRepository(authenticatedUsername)) {
            // A blank previous password fails here with IllegalArgumentException. Because this is
            // outside the try, it is not turned into InvalidPreviousPasswordException.
            Preconditions.checkArgument(Strings.isNotBlank(account.getPreviousPassword()), "Previous password must be provided when changing the password.");
            try {
                userService.modifyPassword(authenticatedUsername, account.getPassword(), account.getPreviousPassword());
                // Stored tokens are removed only after modifyPassword returns, so a failed change
                // leaves them in place.
                customPersistentTokenRepository.removeUserTokens(authenticatedUsername);
            } catch (final IllegalArgumentException e) {
                throw new InvalidPreviousPasswordException(e);
            }
        }
        return new UserAccount(profile.getName(), profile, users.userExistsInRepository(authenticatedUsername));
    }

    /**
     * Wraps an IllegalArgumentException thrown inside the password try block; the annotation maps
     * it to HTTP 400.
     */
    @HttpResponseCodeResult(statusCode = 400)
    public static class InvalidPreviousPasswordException extends DeployitException {
        public InvalidPreviousPasswordException(Throwable cause) {
            super(cause);
        }
    }
}
