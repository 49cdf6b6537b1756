package com.torrotro.xlrelease.domain;

/**
 * A task that runs its Jython script.
 */
public class ScriptTask extends ResolvableScriptTask {
}
