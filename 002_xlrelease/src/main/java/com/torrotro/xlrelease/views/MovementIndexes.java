package com.torrotro.xlrelease.views;

/**
 * Where an item moves: from its index to the target index.
 */
public class MovementIndexes {

    private int originIndex;
    private int targetIndex;

    public int getOriginIndex() {
        return originIndex;
    }

    public void setOriginIndex(int originIndex) {
        this.originIndex = originIndex;
    }

    public int getTargetIndex() {
        return targetIndex;
    }

    public void setTargetIndex(int targetIndex) {
        this.targetIndex = targetIndex;
    }
}
