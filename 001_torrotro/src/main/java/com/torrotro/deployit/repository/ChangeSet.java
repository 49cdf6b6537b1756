package com.torrotro.deployit.repository;

import java.util.ArrayList;
import java.util.List;

/**
 * Changes that the repository carries out together, in the order they were added.
 */
public class ChangeSet {

    private final List<String[]> moves = new ArrayList<>();

    public void move(String fromId, String toId) {
        moves.add(new String[]{fromId, toId});
    }

    public List<String[]> getMoves() {
        return moves;
    }
}
