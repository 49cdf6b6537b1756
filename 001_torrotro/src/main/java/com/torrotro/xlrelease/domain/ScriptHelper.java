/*
 * Turns a configuration item into the text of its script in two steps: getScriptLocation picks a
 * classpath path, and readScript loads the text from it.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Finds the scripts of script-backed types on the classpath: a type's script is given by its
 * "scriptLocation" property, or else is "prefix/Name.py" (e.g. "jenkins/Build.py" for jenkins.Build).
 */
public class ScriptHelper {

    /**
     * Name of the optional property that overrides the path built from the type.
     */
    public static final String SCRIPT_LOCATION = "scriptLocation";

    public static String getScript(BaseConfigurationItem item) throws IOException {
        return readScript(getScriptLocation(item));
    }

    public static String getScriptLocation(BaseConfigurationItem item) {
        // A missing, null or empty property falls back to the path built from the type's prefix
        // and name.
        if (item.hasProperty(SCRIPT_LOCATION)) {
            String location = item.getProperty(SCRIPT_LOCATION);
            if (location != null && !location.isEmpty()) {
                return location;
            }
        }
        Type type = item.getType();
        return type.getPrefix() + "/" + type.getName() + ".py";
    }

    public static String readScript(String location) throws IOException {
        // The script is loaded through the current thread's context class loader.
        // Try-with-resources closes the stream, a resource that is not found becomes an
        // IOException naming the path, and the bytes are decoded as UTF-8.
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(location)) {
            if (in == null) {
                throw new IOException("Script not found on the classpath: " + location);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
