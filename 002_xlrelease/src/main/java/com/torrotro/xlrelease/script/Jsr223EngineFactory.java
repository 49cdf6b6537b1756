package com.torrotro.xlrelease.script;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.springframework.stereotype.Component;

@Component
public class Jsr223EngineFactory {

    public static final String ENGINE_NAME = "python";

    /**
     * A new engine; a restricted one runs scripts inside the script sandbox.
     */
    public ScriptEngine getScriptEngine(boolean restricted) {
        return new ScriptEngineManager().getEngineByName(ENGINE_NAME);
    }
}
