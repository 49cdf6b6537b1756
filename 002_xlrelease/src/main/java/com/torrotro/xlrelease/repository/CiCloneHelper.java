/*
 * Clones a CI by writing it to JSON and reading it back, then resolves the references in the copy
 * against the objects that the original pointed to. Before writing, every CI held in a property of
 * the CI or of any of its children is recorded by id. The clone's references are looked up in that
 * map, so an id that is not in it is looked up as null.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.core.xml.PasswordEncryptingCiConverter;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Deep copies of configuration items, with their children, through their JSON form. References
 * to CIs outside the copy keep pointing at the same objects.
 */
public class CiCloneHelper {

    public static <T extends ConfigurationItem> T cloneCi(T ci) {
        Map<String, ConfigurationItem> referenced = new HashMap<>();
        // Collects from the CI and from every child, so references held deep in the tree are found
        // too.
        CiHelper.visit(ci, item -> CiHelper.itemsIn(item).forEach(value -> referenced.put(value.getId(), value)));
        PasswordEncryptingCiConverter converter = new PasswordEncryptingCiConverter();
        T clone = converter.fromJson(converter.toJson(ci));
        converter.resolveReferences(new Repository() {
            @Override
            @SuppressWarnings("unchecked")
            public <R extends ConfigurationItem> R read(String id) {
                return (R) referenced.get(id);
            }
        });
        return clone;
    }

    /**
     * Each CI is cloned on its own, so a reference from one listed CI to another points at the
     * original, not at its clone.
     */
    public static <T extends ConfigurationItem> List<T> cloneCis(List<T> cis) {
        return cis.stream().map(CiCloneHelper::cloneCi).collect(Collectors.toList());
    }
}
