package com.torrotro.xlrelease.script;

import javax.script.ScriptEngine;

import org.springframework.stereotype.Component;

@Component
public class Jsr223EngineFactory {

    /**
     * A new engine; a restricted one runs scripts inside the script sandbox.
     */
    public ScriptEngine getScriptEngine(boolean restricted) {
        throw new UnsupportedOperationException("issue [scripts]");
    }
}
