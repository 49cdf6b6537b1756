/*
 * Sets up Spring Security for HTTP Basic login. springSecurityFilterChain passes each request's
 * credentials to the AuthenticationManager built in authenticationManager, which checks passwords
 * against users read through SqlUserService.
 */
package com.torrotro.xlrelease.spring.config;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlplatform.security.sql.SqlUserService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.authorization.AuthenticatedAuthorizationManager;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.DefaultSecurityFilterChain;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.security.web.access.ExceptionTranslationFilter;
import org.springframework.security.web.access.intercept.AuthorizationFilter;
import org.springframework.security.web.authentication.www.BasicAuthenticationEntryPoint;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.savedrequest.NullRequestCache;
import org.springframework.security.web.util.matcher.AnyRequestMatcher;

/**
 * HTTP Basic authentication of every request against the users of XL_USERS.
 */
@Configuration
public class SecurityConfiguration {

    /**
     * NotFoundException is mapped to UsernameNotFoundException because that is the type
     * DaoAuthenticationProvider expects for an unknown user. By default, the provider then reports
     * the same bad-credentials failure as it does for a wrong password.
     */
    @Bean
    public AuthenticationManager authenticationManager(SqlUserService userService) {
        DaoAuthenticationProvider provider = new DaoAuthenticationProvider();
        provider.setUserDetailsService(username -> {
            try {
                return userService.read(username);
            } catch (NotFoundException e) {
                throw new UsernameNotFoundException(e.getMessage());
            }
        });
        // Stored password hashes are checked with the encoder that SqlUserService holds, so both
        // sides use one encoding.
        provider.setPasswordEncoder(SqlUserService.PASSWORD_ENCODER);
        return new ProviderManager(provider);
    }

    /**
     * The filters of every request; the authentication of a request is cleared after it.
     */
    @Bean
    public FilterChainProxy springSecurityFilterChain(AuthenticationManager authenticationManager) {
        BasicAuthenticationEntryPoint entryPoint = new BasicAuthenticationEntryPoint();
        // The realm name is sent in the WWW-Authenticate header of each 401 challenge.
        entryPoint.setRealmName("Release server");
        // The order matters. The Basic filter first authenticates from the Authorization header.
        // ExceptionTranslationFilter sits before AuthorizationFilter so that a refusal of an
        // unauthenticated request becomes a 401 challenge from the entry point. NullRequestCache
        // keeps the refused request from being saved for replay.
        return new FilterChainProxy(new DefaultSecurityFilterChain(AnyRequestMatcher.INSTANCE,
                new BasicAuthenticationFilter(authenticationManager, entryPoint),
                new ExceptionTranslationFilter(entryPoint, new NullRequestCache()),
                new AuthorizationFilter(AuthenticatedAuthorizationManager.authenticated())));
    }
}
