package com.torrotro.xlrelease.domain;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.torrotro.xlrelease.events.XLReleaseOperation;

import java.util.ArrayList;
import java.util.List;

import scala.Tuple2;

/**
 * What a change of tasks leads to: the items that changed, the comments to add to tasks (author
 * and text; a null author is the system) and the operations to publish.
 */
public class Changes {

    private final List<PlanItem> updatedItems = new ArrayList<>();
    private final ListMultimap<Task, Tuple2<String, String>> commentsByTask = ArrayListMultimap.create();
    private final List<XLReleaseOperation> operations = new ArrayList<>();

    public void update(PlanItem item) {
        if (!updatedItems.contains(item)) {
            updatedItems.add(item);
        }
    }

    public void addComment(Task task, String text) {
        commentsByTask.put(task, new Tuple2<>(null, text));
    }

    public void addOperation(XLReleaseOperation operation) {
        operations.add(operation);
    }

    public List<PlanItem> getUpdatedItems() {
        return updatedItems;
    }

    /**
     * A task without comments has an empty list.
     */
    public ListMultimap<Task, Tuple2<String, String>> getCommentsByTask() {
        return commentsByTask;
    }

    public List<XLReleaseOperation> getOperations() {
        return operations;
    }
}
