/*
 * Carries a user's profile fields between the API and the server, together with a new password and
 * the previous one. The three-argument constructor copies email, full name, date and time formats
 * and first day of week from a UserProfile, and the internal flag is passed in by the caller.
 * Neither constructor fills password or previousPassword, so hasPassword stays false until a
 * client sets a non-empty password.
 */
package com.torrotro.xlrelease.api.v1.forms;

import com.google.common.base.Strings;
import com.torrotro.xlrelease.configuration.UserProfile;

/**
 * The authenticated user's profile, and a new password with the previous one to change it. Only
 * internal users (the server's own) have a password here.
 */
public class UserAccount {

    private String username;
    private String email;
    private String fullName;
    private String dateFormat;
    private String timeFormat;
    /**
     * Boxed Integer, so unlike a primitive it can be null.
     */
    private Integer firstDayOfWeek;
    private boolean internal;
    private String password;
    private String previousPassword;

    public UserAccount() {
    }

    /**
     * profile must not be null; its values are copied once, so later changes to the profile do not
     * show here.
     */
    public UserAccount(String username, UserProfile profile, boolean internal) {
        this.username = username;
        this.email = profile.getEmail();
        this.fullName = profile.getFullName();
        this.dateFormat = profile.getDateFormat();
        this.timeFormat = profile.getTimeFormat();
        this.firstDayOfWeek = profile.getFirstDayOfWeek();
        this.internal = internal;
    }

    /**
     * Guava's isNullOrEmpty treats both null and "" as absent, so a password made only of spaces
     * still counts as given.
     */
    public boolean hasPassword() {
        return !Strings.isNullOrEmpty(password);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public Integer getFirstDayOfWeek() {
        return firstDayOfWeek;
    }

    public void setFirstDayOfWeek(Integer firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPreviousPassword() {
        return previousPassword;
    }

    public void setPreviousPassword(String previousPassword) {
        this.previousPassword = previousPassword;
    }
}
