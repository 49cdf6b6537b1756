package com.torrotro.xlrelease.script;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlplatform.spring.JythonBindingsHolder;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.security.PermissionChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.script.SimpleScriptContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The context a release script runs in: its domain objects, variables, API services and
 * properties as globals.
 */
public class XlrScriptContext extends SimpleScriptContext {

    public static final String RELEASE_VARIABLES = "releaseVariables";
    public static final String GLOBAL_VARIABLES = "globalVariables";
    private static final Logger SCRIPT_LOGGER = LoggerFactory.getLogger("com.torrotro.xlrelease.script.ScriptLogger");

    private String scriptPathForLog;

    public void addDomainObjects(Task task) {
        setAttribute("task", task, ENGINE_SCOPE);
        setAttribute("release", task.getRelease(), ENGINE_SCOPE);
    }

    public void addReleaseVariables(Release release, PermissionChecker permissions, Map<String, Object> releaseVariables) {
        setAttribute(RELEASE_VARIABLES, releaseVariables, ENGINE_SCOPE);
    }

    public void addGlobalVariables(PermissionChecker permissions, Map<String, Object> globalVariables) {
        setAttribute(GLOBAL_VARIABLES, globalVariables, ENGINE_SCOPE);
    }

    /**
     * The API services of the server, each under its name (e.g. "taskApi").
     */
    public void addApi() {
        getBindings(ENGINE_SCOPE).putAll(JythonBindingsHolder.getBindings());
    }

    public void addScriptLogger() {
        setAttribute("logger", SCRIPT_LOGGER, ENGINE_SCOPE);
    }

    public void addProperties(ConfigurationItem item, Collection<PropertyDescriptor> properties) {
        properties.forEach(property -> setAttribute(property.getName(), property.get(item), ENGINE_SCOPE));
    }

    /**
     * Binds the properties that are not bound yet to None, so the script can read and set them.
     */
    public void addPropertyBindings(Collection<PropertyDescriptor> properties) {
        properties.forEach(property -> getBindings(ENGINE_SCOPE).putIfAbsent(property.getName(), null));
    }

    /**
     * The values that a value provider script left in "result".
     */
    public Collection<Object> getValueProviderResult() {
        Object result = getAttribute("result");
        return result == null ? null : new ArrayList<>((Collection<?>) result);
    }

    public String getScriptPathForLog() {
        return scriptPathForLog;
    }

    public void setScriptPathForLog(String scriptPathForLog) {
        this.scriptPathForLog = scriptPathForLog;
    }
}
