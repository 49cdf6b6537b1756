/*
 * Three flag levels: OK, attention needed, and at risk.
 */
package com.torrotro.xlrelease.domain.status;

public enum FlagStatus {
    OK, ATTENTION_NEEDED, AT_RISK
}
