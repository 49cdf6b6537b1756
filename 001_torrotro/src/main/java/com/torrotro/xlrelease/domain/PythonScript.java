package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The base of the types that custom script tasks run. A type's properties of category "input" go
 * to its script, "output" come back from it, and "transitional" go both ways.
 */
public class PythonScript extends BaseConfigurationItem {

    public static final int DEFAULT_MAX_OUTPUT_PROPERTY_SIZE = 32768;

    private int maxOutputPropertySize = DEFAULT_MAX_OUTPUT_PROPERTY_SIZE;
    private transient CustomScriptTask customScriptTask;

    /**
     * The script to run now: the scheduled next script of the task, or the type's script.
     */
    public String getScript() throws IOException {
        return ScriptHelper.readScript(customScriptTask != null ? customScriptTask.getScriptPath() : ScriptHelper.getScriptLocation(this));
    }

    public List<PropertyDescriptor> getInputProperties() {
        return getProperties("input");
    }

    public List<PropertyDescriptor> getOutputProperties() {
        return getProperties("output");
    }

    public List<PropertyDescriptor> getTransitionalProperties() {
        return getProperties("transitional");
    }

    public List<PropertyDescriptor> getTransitionalAndOutputProperties() {
        List<PropertyDescriptor> properties = getTransitionalProperties();
        properties.addAll(getOutputProperties());
        return properties;
    }

    private List<PropertyDescriptor> getProperties(String category) {
        return getType().getDescriptor().getPropertyDescriptors().stream()
                .filter(property -> category.equals(property.getCategory()))
                .collect(Collectors.toList());
    }

    public int getMaxOutputPropertySize() {
        return maxOutputPropertySize;
    }

    public void setMaxOutputPropertySize(int maxOutputPropertySize) {
        this.maxOutputPropertySize = maxOutputPropertySize;
    }

    public CustomScriptTask getCustomScriptTask() {
        return customScriptTask;
    }

    public void setCustomScriptTask(CustomScriptTask customScriptTask) {
        this.customScriptTask = customScriptTask;
    }
}
