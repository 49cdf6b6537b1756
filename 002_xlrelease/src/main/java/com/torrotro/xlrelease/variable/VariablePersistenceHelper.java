/*
 * Finds ${...} references in the string properties of a CI and adds a string variable to the
 * release for each key the release lacks, and gives id-less variables a new id. Both methods take
 * ids from CiIdService with the release id as parent, so new variables get ids under that release.
 * scanAndBuildNewVariables first gathers all keys, then drops the known ones, then creates the
 * variables, so a key used in several fields still yields one variable.
 */
package com.torrotro.xlrelease.variable;

import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.variables.StringVariable;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.CiHelper;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.service.CiIdService;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VariablePersistenceHelper {

    /**
     * Adds to the release a variable for each variable reference of the CI that the release does
     * not have yet.
     */
    public static void scanAndBuildNewVariables(Release release, ConfigurationItem ci, CiIdService ciIdService) {
        // The LinkedHashSet keeps keys in first-seen order and holds each key once.
        Set<String> keys = new LinkedHashSet<>();
        // Only string, list-of-string, set-of-string and string-map properties are read;
        // properties of other kinds are never scanned for references.
        CiHelper.visit(ci, item -> CiHelper.forFields(item, pd -> pd.getKind() == PropertyKind.STRING || pd.getKind() == PropertyKind.LIST_OF_STRING
                || pd.getKind() == PropertyKind.SET_OF_STRING || pd.getKind() == PropertyKind.MAP_STRING_STRING, (owner, pd) -> {
            Object value = pd.get(owner);
            // For maps only the values are scanned, not the keys; a single value goes through
            // String.valueOf, so null becomes the text "null".
            Collection<?> texts = value instanceof Map ? ((Map<?, ?>) value).values() : value instanceof Collection ? (Collection<?>) value : List.of(String.valueOf(value));
            texts.forEach(text -> keys.addAll(Variable.keysIn(String.valueOf(text))));
        }));
        // Keys the release already defines are removed here, so only unknown references become new
        // variables.
        keys.removeAll(release.getVariablesByKeys().keySet());
        for (String key : keys) {
            StringVariable variable = new StringVariable();
            variable.setKey(key);
            variable.setId(ciIdService.getUniqueId(Type.valueOf(Variable.class), release.getId()));
            release.getVariables().add(variable);
        }
    }

    /**
     * Gives the variables that have none an id under the release.
     */
    public static void fixUpVariableIds(String releaseId, List<Variable> variables, CiIdService ciIdService) {
        // Variables whose id Ids.isNullId accepts get one; any other id is left as it is.
        variables.stream().filter(variable -> Ids.isNullId(variable.getId()))
                .forEach(variable -> variable.setId(ciIdService.getUniqueId(Type.valueOf(Variable.class), releaseId)));
    }
}
