package com.torrotro.deployit.upgrade;

/**
 * Thrown when the user refuses to upgrade the stored data.
 */
public class UpgradeRejectedException extends RuntimeException {

    public UpgradeRejectedException(String message) {
        super(message);
    }
}
