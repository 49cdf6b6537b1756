/*
 * Mutable holder of the mail fields of a task: the addresses, cc and bcc recipient sets, reply-to,
 * subject, body and mail priority as text. BaseTaskViewConverter.toFullView returns a new, empty
 * one. Every field, the sets included, starts as null, so readers must allow for null.
 */
package com.torrotro.xlrelease.views;

import java.util.Set;

/**
 * A task with all the fields that the UI edits.
 */
public class TaskFullView {

    /**
     * A set holds each recipient address only once.
     */
    private Set<String> addresses;
    private Set<String> cc;
    private Set<String> bcc;
    private String replyTo;
    private String subject;
    private String body;
    /**
     * The priority is free text; nothing in this class checks its value.
     */
    private String mailPriority;

    public Set<String> getAddresses() {
        return addresses;
    }

    public void setAddresses(Set<String> addresses) {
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

    public String getMailPriority() {
        return mailPriority;
    }

    public void setMailPriority(String mailPriority) {
        this.mailPriority = mailPriority;
    }
}
