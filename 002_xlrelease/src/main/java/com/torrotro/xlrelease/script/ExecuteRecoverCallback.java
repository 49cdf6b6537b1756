package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.domain.Task;

import java.util.function.Function;

/**
 * The callbacks that end a failure handler run: the recover callback, and the one to use when
 * the handler itself fails with a given exception.
 */
public interface ExecuteRecoverCallback {

    ScriptCallback recoverCallback(Task task);

    Function<Exception, ScriptCallback> fallbackCallback(Task task);
}
