package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Changes that the repository carries out together, in the order they were added.
 */
public class ChangeSet {

    public enum Operation { CREATE, UPDATE, DELETE, MOVE }

    private final List<Object[]> changes = new ArrayList<>();

    public void create(ConfigurationItem item) {
        changes.add(new Object[]{Operation.CREATE, item});
    }

    public void update(ConfigurationItem item) {
        changes.add(new Object[]{Operation.UPDATE, item});
    }

    public void delete(String id) {
        changes.add(new Object[]{Operation.DELETE, id});
    }

    public void move(String fromId, String toId) {
        changes.add(new Object[]{Operation.MOVE, fromId, toId});
    }

    /**
     * Each change is its operation followed by the item (create, update), the id (delete) or the
     * ids from and to (move).
     */
    public List<Object[]> getChanges() {
        return changes;
    }
}
