package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.domain.CustomScriptTask;

import java.util.Map;

public class ScriptServiceHelper {

    public static Map<String, Object> extractReleaseVariables(XlrScriptContext scriptContext) {
        throw new UnsupportedOperationException("issue [scripts]");
    }

    public static Map<String, Object> extractGlobalVariables(XlrScriptContext scriptContext) {
        throw new UnsupportedOperationException("issue [scripts]");
    }

    public static Map<String, Object> extractTransitionalAndOutputPropertyValues(CustomScriptTask task, XlrScriptContext scriptContext) {
        throw new UnsupportedOperationException("issue [scripts]");
    }
}
