/*
 * Holds one task comment: its text, author and creation date. CommentBuilder fills it and may cut
 * its text.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.Date;

public class Comment extends BaseConfigurationItem {

    private String text;
    private String author;
    /**
     * Kept by reference, like any Date passed in, so the caller's later changes show here.
     */
    private Date creationDate;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }
}
