/*
 * Reads and writes global variables as configuration rows. findGlobalVariablesOrEmpty rebuilds the
 * whole set on each call from the rows of every registered Variable subtype. addGlobalVariable
 * assigns a new id under GLOBAL_VARIABLES_ID. updateGlobalVariable only writes a variable that
 * already exists.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.variables.GlobalVariables;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.sql.SqlConfigurationRepository;
import com.torrotro.xlrelease.repository.sql.SqlRepositoryAdapter;
import com.torrotro.xlrelease.repository.sql.persistence.ConfigurationPersistence;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.torrotro.xlrelease.domain.variables.GlobalVariables.GLOBAL_VARIABLES_ID;
import static com.torrotro.xlrelease.variable.VariableHelper.isGlobalVariableId;

/**
 * Global variables are stored one configuration row each, with ids under the global variables.
 */
@Service
public class VariableService {
    private SqlConfigurationRepository configurationRepository;
    private ConfigurationPersistence configurationPersistence;
    private SqlRepositoryAdapter repositoryAdapter;
    private CiIdService ciIdService;

    @Autowired
    public VariableService(SqlConfigurationRepository configurationRepository, ConfigurationPersistence configurationPersistence,
                           SqlRepositoryAdapter repositoryAdapter, CiIdService ciIdService) {
        this.configurationRepository = configurationRepository;
        this.configurationPersistence = configurationPersistence;
        this.repositoryAdapter = repositoryAdapter;
        this.ciIdService = ciIdService;
    }

    /**
     * The global variables, or an empty set of them when none is stored yet.
     */
    public GlobalVariables findGlobalVariablesOrEmpty() {
        // The names of all registered Variable subtypes are collected because rows are queried by
        // type name, so a newly registered subtype is included without a code change.
        List<String> types = new ArrayList<>();
        DescriptorRegistry.getSubtypes(Type.valueOf(Variable.class)).forEach(type -> types.add(type.toString()));
        // A new container is built on each call and is not stored. With no matching rows, it is
        // returned with an empty variable list.
        GlobalVariables globalVariables = Type.valueOf(GlobalVariables.class).getDescriptor().newInstance(GLOBAL_VARIABLES_ID);
        // Each row's CONTENT column is deserialized into a Variable. Rows of these types can hold
        // variables that are not global, so only those whose id is a global variable id are added.
        configurationPersistence.findByTypes(types).stream()
                .map(row -> repositoryAdapter.<Variable>deserialize((String) row.get("CONTENT")))
                .filter(variable -> isGlobalVariableId(variable.getId()))
                .forEach(globalVariables.getVariables()::add);
        return globalVariables;
    }

    /**
     * A null from the adapter becomes a NotFoundException with the id in its message, so callers
     * never get null back.
     */
    public Variable findById(String variableId) {
        Variable variable = repositoryAdapter.read(variableId);
        if (variable == null) {
            throw new NotFoundException("Variable [%s] not found", variableId);
        }
        return variable;
    }

    public Variable addGlobalVariable(Variable variable) {
        // Any id the caller set is overwritten, so this call always stores a new row and never
        // replaces an existing variable.
        variable.setId(ciIdService.getUniqueId(Type.valueOf(Variable.class), GLOBAL_VARIABLES_ID));
        configurationRepository.createOrUpdate(variable);
        return variable;
    }

    public Variable updateGlobalVariable(Variable variable) {
        // Reading first throws NotFoundException for an unknown id, which stops createOrUpdate
        // from creating a variable through an update.
        findById(variable.getId());
        configurationRepository.createOrUpdate(variable);
        return variable;
    }

    public void deleteGlobalVariable(String variableId) {
        configurationRepository.delete(variableId);
    }
}
