/*
 * Temporarily switches the current thread's Spring Security authentication to a release's script
 * user, then restores the previous one. loginScriptUser saves the current authentication in a
 * thread-local. If the release names a script user, it then authenticates that user with the
 * release's decrypted password, records the user's last-active time and installs the result in the
 * security context. logoutScriptUser puts the saved authentication back, so calls must pair as
 * login then logout on the same thread.
 */
package com.torrotro.xlrelease.security.authentication;

import com.google.common.base.Strings;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.service.UserLastActiveActorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
public class AuthenticationService {

    private AuthenticationManager authenticationManager;

    private UserLastActiveActorService userLastActiveActorService;

    @Autowired
    public AuthenticationService(AuthenticationManager authenticationManager, UserLastActiveActorService userLastActiveActorService) {
        this.authenticationManager = authenticationManager;
        this.userLastActiveActorService = userLastActiveActorService;
    }


    /**
     * Per-thread slot for the authentication active before the last login; each login overwrites
     * it, so nested logins on one thread only restore the most recently saved one.
     */
    private ThreadLocal<Authentication> authenticationThreadLocal = new ThreadLocal<>();

    public void loginScriptUser(Task task) {
        Release release = task.getRelease();
        loginScriptUser(release);

    }

    public void loginScriptUser(Release release) {

        String scriptUser = release.getScriptUsername();
        String scriptUserPassword = PasswordEncrypter.getInstance().ensureDecrypted(release.getScriptUserPassword());

        // Saved before the user check, so a following logoutScriptUser on this thread restores
        // this value even when no script user was set.
        authenticationThreadLocal.set(SecurityContextHolder.getContext().getAuthentication());

        // With a null or empty script user the context is left as it was; a null password is sent
        // as an empty string.
        if (!Strings.isNullOrEmpty(scriptUser)) {
            UsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken = new UsernamePasswordAuthenticationToken(scriptUser, Strings.nullToEmpty(scriptUserPassword));
            // AuthenticationManager throws on rejected credentials, in which case neither the
            // last-active time nor the context is changed.
            Authentication authentication = authenticationManager.authenticate(usernamePasswordAuthenticationToken);

            userLastActiveActorService.updateLastActive(scriptUser);
            SecurityContextHolder.getContext().setAuthentication(authentication);
        }
    }

    public void logoutScriptUser() {
        // Without a prior login on this thread the slot holds null, so the context's
        // authentication becomes null.
        SecurityContextHolder.getContext().setAuthentication(authenticationThreadLocal.get());
    }

}
