/*
 * Creates, edits and appends to task comments, keeping the task's in-memory comment list,
 * CommentRepository and the event bus in step. Text passes through CommentServiceHelper with the
 * task's maximum comment size and a prefix and suffix pair. Manual comments use
 * COMMENT_PREFIX_MANUAL, script output uses COMMENT_PREFIX_SCRIPT, and both use COMMENT_SUFFIX.
 * buildComment assigns an id unique under the task, and createComment adds the comment to the
 * task, stores it and publishes a created event. appendComment serves incremental script output: a
 * blank id creates a comment, and a given id appends to that comment.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.builder.CommentBuilder;
import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.events.CommentCreatedEvent;
import com.torrotro.xlrelease.domain.events.CommentUpdatedEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.CommentRepository;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.user.User;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class CommentService {

    /**
     * String.format turns each %n into the platform line separator.
     */
    public static final String COMMENT_PREFIX_SCRIPT = String.format("This comment was too long and has been cut off at the end. See the `script_output.log` attachment for the full log.%n%n---%n%n");
    public static final String COMMENT_PREFIX_MANUAL = String.format("This comment was too long and has been cut off at the end.%n%n---%n%n");
    public static final String COMMENT_SUFFIX = String.format("%n%n---%n%n[...truncated...]");

    private static final Logger logger = LoggerFactory.getLogger(CommentService.class);

    private CiIdService ciIdService;
    private TaskRepository taskRepository;
    private XLReleaseEventBus eventBus;

    private CommentRepository commentRepository;

    @Autowired
    public CommentService(CiIdService ciIdService, TaskRepository taskRepository, XLReleaseEventBus eventBus, CommentRepository commentRepository) {
        this.ciIdService = ciIdService;
        this.taskRepository = taskRepository;
        this.eventBus = eventBus;
        this.commentRepository = commentRepository;
    }

    @Timed
    public Comment create(String taskId, String text, User author, boolean notify) {
        Task task = taskRepository.findById(taskId);
        return create(task, text, author, notify);
    }

    @Timed
    public Comment create(Task task, String text, User author, boolean notify) {
        return createComment(task, text, author, notify, COMMENT_PREFIX_MANUAL, COMMENT_SUFFIX);
    }


    @Timed
    public Comment update(String commentId, String text) {
        Comment comment = commentRepository.findById(commentId);
        // The clone keeps the pre-change state for task.updateComment and the update event.
        Comment original = CiCloneHelper.cloneCi(comment);
        // The owning task's id is derived as the parent of the comment id.
        String taskId = Ids.getParentId(commentId);
        Task task = taskRepository.findById(taskId);

        int maxCommentSize = task.getMaxCommentSize();

        // Identical text causes no store and no event, and the comment is returned as loaded.
        if (!text.equals(comment.getText())) {
            CommentServiceHelper.updateCommentText(comment, text, maxCommentSize, COMMENT_PREFIX_MANUAL, COMMENT_SUFFIX);
            task.updateComment(original, comment);
            // Only the id and the new text are passed to the repository.
            commentRepository.update(comment.getId(), comment.getText());
            eventBus.publish(new CommentUpdatedEvent(task, original, comment));
        }

        return comment;
    }

    @Timed
    public String appendComment(String taskId, String commentId, String commentText) {
        // Starts as the caller's id, which is what gets returned if anything below fails.
        String updatedCommentId = commentId;
        try {

            Task task = taskRepository.findById(taskId);
            int maxCommentSize = task.getMaxCommentSize();

            // A blank id means no comment exists yet; one is created as User.LOG_OUTPUT, with
            // notify false.
            if (Strings.isBlank(updatedCommentId)) {
                Comment comment = createComment(task, commentText, User.LOG_OUTPUT, false, COMMENT_PREFIX_SCRIPT, COMMENT_SUFFIX);
                updatedCommentId = comment.getId();
            } else {
                Comment comment = commentRepository.findById(updatedCommentId);
                Comment original = CiCloneHelper.cloneCi(comment);
                CommentServiceHelper.appendCommentText(comment, commentText, maxCommentSize, COMMENT_PREFIX_SCRIPT, COMMENT_SUFFIX);
                // The append path updates the task and the store but publishes no event, unlike
                // update.
                task.updateComment(original, comment);
                commentRepository.update(comment.getId(), comment.getText());
            }

        } catch (Exception exception) {
            logger.warn("Unable to update XL Release task: '{}'", taskId, exception);
        }

        return updatedCommentId;
    }

    @Timed
    public Comment create(Task task, Comment comment) {
        task.getComments().add(comment);
        logger.debug("Creating comment: {}", comment);
        commentRepository.create(comment);

        return comment;
    }

    private Comment createComment(Task task, String commentText, User author, boolean notify, String prefix, String suffix) {
        Comment comment = buildComment(task, commentText, author, new Date(), prefix, suffix);

        task.getComments().add(comment);
        logger.debug("Creating comment: {}", comment);
        commentRepository.create(comment);
        // The author must be non-null here, since its name goes into the event.
        eventBus.publish(new CommentCreatedEvent(task, comment, author.getName(), notify));


        return comment;

    }

    public Comment buildComment(Task task, String commentText, User author, Date creationDate, String prefix, String suffix) {
        int maxCommentSize = task.getMaxCommentSize();
        // User.SYSTEM, compared by identity, gets a null author name; the id is generated under
        // the task id.
        Comment comment = CommentBuilder.newComment().withId(ciIdService.getUniqueId(Type.valueOf(Comment.class), task.getId())).withCreationDate(creationDate).withLimit(task.getMaxCommentSize()).withAuthor(author == User.SYSTEM ? null : author.getName()).build();

        // The text is applied after building, so the prefix, suffix and size limit are handled by
        // the helper.
        CommentServiceHelper.appendCommentText(comment, commentText, maxCommentSize, prefix, suffix);
        return comment;
    }

    public void decorate(Task task) {
        commentRepository.decorate(task);
    }
}
