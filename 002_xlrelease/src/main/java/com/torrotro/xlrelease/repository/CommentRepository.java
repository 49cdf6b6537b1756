/*
 * Reads and changes comments by loading, through SqlReleaseRepository, the release that holds
 * them, finding the task whose id is the parent of the comment id, and writing the whole release
 * back after a change. Every public method reads the release again, so a change is stored by
 * updating the same release object that was edited.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.repository.sql.SqlReleaseRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Comments are stored with their task, in the JSON form of its release.
 */
@Repository
public class CommentRepository {
    private SqlReleaseRepository releaseRepository;

    @Autowired
    public CommentRepository(SqlReleaseRepository releaseRepository) {
        this.releaseRepository = releaseRepository;
    }

    public Comment findById(String commentId) {
        // The release id is derived from the comment id, so the comment id alone locates both the
        // release and the task.
        return findIn(releaseRepository.findById(Ids.releaseIdFrom(commentId)), commentId);
    }

    public void create(Comment comment) {
        Release release = releaseRepository.findById(Ids.releaseIdFrom(comment.getId()));
        // The comment's parent id names its task, so a comment must get an id under that task
        // before this call.
        release.getTask(Ids.getParentId(comment.getId())).getComments().add(comment);
        releaseRepository.update(release);
    }

    public void update(String commentId, String text) {
        Release release = releaseRepository.findById(Ids.releaseIdFrom(commentId));
        // The text is set on the comment inside the loaded release, and that release is then
        // stored as a whole.
        findIn(release, commentId).setText(text);
        releaseRepository.update(release);
    }

    /**
     * Fills the comments of the task from the store.
     */
    public void decorate(Task task) {
        task.setComments(releaseRepository.findById(Ids.releaseIdFrom(task.getId())).getTask(task.getId()).getComments());
    }

    private Comment findIn(Release release, String commentId) {
        // On duplicate ids the first match wins; when none matches, NotFoundException names the
        // comment id.
        return release.getTask(Ids.getParentId(commentId)).getComments().stream()
                .filter(comment -> commentId.equals(comment.getId()))
                .findFirst()
                .orElseThrow(() -> new NotFoundException("Comment [%s] not found", commentId));
    }
}
