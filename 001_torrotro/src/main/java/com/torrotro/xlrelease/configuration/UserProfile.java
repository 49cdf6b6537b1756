/*
 * Holds a user's settings, such as mail address, full name, date and time formats and first day of
 * the week. It derives the username and a lower-case form of it from the configuration id.
 */
package com.torrotro.xlrelease.configuration;

import com.torrotro.xlrelease.domain.BaseConfiguration;
import com.torrotro.xlrelease.repository.Ids;

/**
 * The settings of a user, at "Configuration/Users/&lt;username&gt;".
 */
public class UserProfile extends BaseConfiguration {

    private String email;
    private String fullName;
    private String dateFormat;
    private String timeFormat;
    /**
     * An Integer so that an unset preference stays null instead of 0.
     */
    private Integer firstDayOfWeek;

    /**
     * The username, the last element of the id.
     */
    public String getName() {
        // Ids.getName does the splitting, so the result follows the id set on the profile.
        return Ids.getName(getId());
    }

    /**
     * The username in lower case: usernames are compared without case.
     */
    public String getCanonicalId() {
        // toLowerCase without a locale uses the JVM's default locale, so some letters may fold
        // differently between machines. For example, ids ending in "Alice" and "alice" both give
        // "alice".
        return getName().toLowerCase();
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
}
