package com.torrotro.xlrelease.script.security;

import java.security.CodeSigner;
import java.security.CodeSource;

/**
 * The code source of release scripts: no location and no signers.
 */
public class ScriptCodeSource extends CodeSource {

    public ScriptCodeSource() {
        super(null, (CodeSigner[]) null);
    }
}
