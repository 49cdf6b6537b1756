package com.torrotro.xlrelease.script;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.security.PermissionChecker;

import java.util.Collection;
import java.util.Map;

import javax.script.SimpleScriptContext;

/**
 * The context a release script runs in: its domain objects, variables, API services and
 * properties as globals.
 */
public class XlrScriptContext extends SimpleScriptContext {

    private String scriptPathForLog;

    public void addDomainObjects(Task task) {
        throw new UnsupportedOperationException("issue [scripts]");
    }

    public void addReleaseVariables(Release release, PermissionChecker permissions, Map<String, Object> releaseVariables) {
        throw new UnsupportedOperationException("issue [scripts]");
    }

    public void addGlobalVariables(PermissionChecker permissions, Map<String, Object> globalVariables) {
        throw new UnsupportedOperationException("issue [scripts]");
    }

    public void addApi() {
        throw new UnsupportedOperationException("issue [scripts]");
    }

    public void addScriptLogger() {
        throw new UnsupportedOperationException("issue [scripts]");
    }

    public void addProperties(ConfigurationItem item, Collection<PropertyDescriptor> properties) {
        throw new UnsupportedOperationException("issue [scripts]");
    }

    public void addPropertyBindings(Collection<PropertyDescriptor> properties) {
        throw new UnsupportedOperationException("issue [scripts]");
    }

    public Collection<Object> getValueProviderResult() {
        throw new UnsupportedOperationException("issue [scripts]");
    }

    public String getScriptPathForLog() {
        return scriptPathForLog;
    }

    public void setScriptPathForLog(String scriptPathForLog) {
        this.scriptPathForLog = scriptPathForLog;
    }
}
