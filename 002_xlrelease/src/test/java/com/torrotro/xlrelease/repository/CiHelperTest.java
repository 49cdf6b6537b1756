/*
 * Clones a phase with CiCloneHelper and checks that the copy is equal to the original but is a
 * separate object tree, and that CiHelper's token erasing and id rewriting then change only the
 * copy.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Task;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.torrotro.xlrelease.builder.CommentBuilder.newComment;
import static com.torrotro.xlrelease.builder.PhaseBuilder.newPhase;
import static com.torrotro.xlrelease.builder.TaskBuilder.newTask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

public class CiHelperTest {

    @BeforeAll
    public static void boot() {
        // Boots the local type system once for the class, before any item is built or cloned.
        LocalBooter.boot();
    }

    @Test
    public void aClonedPhaseGetsANewIdForItselfAndItsChildren() {
        Comment comment = newComment().withId("Applications/Release1/Phase1/Task1/Comment1").withText("ok").build();
        Phase phase = newPhase().withId("Applications/Release1/Phase1").withTitle("Test")
                .withTasks(newTask().withId("Applications/Release1/Phase1/Task1").withComments(comment).build()).build();
        // Set on the original, so the last check can show that erasing tokens on the clone leaves
        // this value in place.
        phase.set$token("token");

        Phase clone = CiCloneHelper.cloneCi(phase);
        assertEquals(phase, clone);
        assertNotSame(phase, clone);
        assertEquals("Test", clone.getTitle());
        Task task = clone.getTasks().get(0);
        assertNotSame(phase.getTasks().get(0), task);
        // The copied task's container is the clone, not the original phase, so the copied children
        // are attached to the new parent.
        assertSame(clone, task.getContainer());

        CiHelper.eraseTokens(clone);
        // Rewriting from Phase1 to Phase2 changes the prefix of every descendant id. For example,
        // …/Phase1/Task1/Comment1 becomes …/Phase2/Task1/Comment1.
        CiHelper.rewriteWithNewId(clone, "Applications/Release1/Phase2");
        assertNull(clone.get$token());
        assertEquals("Applications/Release1/Phase2/Task1/Comment1", task.getComments().get(0).getId());
        // The original comment keeps its old id, which shows that the comment was copied rather
        // than shared.
        assertEquals("Applications/Release1/Phase1/Task1/Comment1", comment.getId());
        assertEquals("token", phase.get$token());
    }
}
