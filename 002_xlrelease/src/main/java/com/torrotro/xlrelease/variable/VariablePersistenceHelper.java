package com.torrotro.xlrelease.variable;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.service.CiIdService;

import java.util.List;

public class VariablePersistenceHelper {

    /**
     * Adds to the release a variable for each variable reference of the CI that the release does
     * not have yet.
     */
    public static void scanAndBuildNewVariables(Release release, ConfigurationItem ci, CiIdService ciIdService) {
        throw new UnsupportedOperationException("issue [config]");
    }

    /**
     * Gives the variables that have none an id under the release.
     */
    public static void fixUpVariableIds(String releaseId, List<Variable> variables, CiIdService ciIdService) {
        throw new UnsupportedOperationException("issue [config]");
    }
}
