/*
 * Holds what a mail needs: recipient, cc and bcc sets, reply-to address, subject, body and
 * priority. It reports itself as automated, so it runs without a user acting on it.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.xlrelease.domain.notification.MailPriority;

import java.util.HashSet;
import java.util.Set;

/**
 * A task that sends a mail.
 */
public class NotificationTask extends Task {

    /**
     * HashSets hold each address once and do not keep insertion order. The defaults are empty
     * sets, not null.
     */
    private Set<String> addresses = new HashSet<>();
    private Set<String> cc = new HashSet<>();
    private Set<String> bcc = new HashSet<>();
    private String replyTo;
    private String subject;
    private String body;
    /**
     * Null until set; the builder's withMailPriority is one way to fill it.
     */
    private MailPriority priority;

    @Override
    public boolean isAutomated() {
        return true;
    }

    public Set<String> getAddresses() {
        return addresses;
    }

    public void setAddresses(Set<String> addresses) {
        // Stores the caller's set itself, and null is accepted; the cc and bcc setters behave the
        // same way.
        this.addresses = addresses;
    }

    public Set<String> getCc() {
        return cc;
    }

    public void setCc(Set<String> cc) {
        this.cc = cc;
    }

    public Set<String> getBcc() {
        return bcc;
    }

    public void setBcc(Set<String> bcc) {
        this.bcc = bcc;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public MailPriority getPriority() {
        return priority;
    }

    public void setPriority(MailPriority priority) {
        this.priority = priority;
    }
}
