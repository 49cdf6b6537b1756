package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Task;

import org.springframework.stereotype.Repository;

@Repository
public class CommentRepository {

    public Comment findById(String commentId) {
        throw new UnsupportedOperationException("issue [tasks]");
    }

    public void create(Comment comment) {
        throw new UnsupportedOperationException("issue [tasks]");
    }

    public void update(String commentId, String text) {
        throw new UnsupportedOperationException("issue [tasks]");
    }

    /**
     * Fills the comments of the task from the store.
     */
    public void decorate(Task task) {
        throw new UnsupportedOperationException("issue [tasks]");
    }
}
