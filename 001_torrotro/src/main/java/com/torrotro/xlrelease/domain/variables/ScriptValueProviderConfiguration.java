package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xlrelease.domain.ScriptHelper;

/**
 * Gives a variable its possible values by running a script; the types that extend it are defined
 * in synthetic.xml.
 */
public class ScriptValueProviderConfiguration extends BaseConfigurationItem {

    private transient Variable variable;

    /**
     * The location of the script on the classpath.
     */
    public String getScript() {
        return ScriptHelper.getScriptLocation(this);
    }

    public Variable getVariable() {
        return variable;
    }

    public void setVariable(Variable variable) {
        this.variable = variable;
    }
}
