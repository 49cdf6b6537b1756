/*
 * Runs once, after Spring has built the bean, to get the server ready to serve. It registers the
 * API services and publishes them as Jython bindings. It then compares the stored data version
 * with the available upgrades and asks for confirmation when any apply. If that is refused, it
 * sets a shutdown flag and skips everything else. Otherwise it initializes the databases and
 * repository components, runs upgrades, cleans up missing types and boots the actor system last.
 * isShutdown exposes the flag to callers.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.deployit.upgrade.RepositoryInitializer;
import com.torrotro.deployit.upgrade.UpgradeRejectedException;
import com.torrotro.deployit.upgrade.Upgrader;
import com.torrotro.xlplatform.spring.JythonBindingsHolder;
import com.torrotro.xlplatform.upgrade.UpgraderHelper;
import com.torrotro.xlrelease.actors.cluster.XlrActorSystem;
import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.api.XLReleaseServiceHolder;
import com.torrotro.xlrelease.db.XLReleaseDbInitializer;
import com.torrotro.xlrelease.script.bindings.SecurityApiBinding;
import com.torrotro.xlrelease.upgrade.Components;
import com.torrotro.xlrelease.upgrade.liquibase.BeforeLiquibaseUpgrade;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.stereotype.Component;

/**
 * Upgrades and initializes the repository, then starts the XLR services.
 */
@Component
public class ServiceStarter {
    private static final Logger logger = LoggerFactory.getLogger(ServiceStarter.class);
    private final Upgrader upgrader;
    private final RepositoryInitializer repositoryInitializer;
    private final XlrActorSystem xlrActorSystem;

    private final MissingTypesChecker missingTypesChecker;
    /**
     * Three beans of the same type, told apart by qualifier name, each initializing its own
     * database.
     */
    private XLReleaseDbInitializer xlrMigrationsDbInitializer;
    private XLReleaseDbInitializer xlrRepositoryDbInitializer;
    private XLReleaseDbInitializer reportingDbInitializer;
    private BeforeLiquibaseUpgrade beforeLiquibaseUpgrade;
    private List<? extends ApiService> apiServices;
    /**
     * Starts false and is set to true only when the upgrade prompt is refused.
     */
    private boolean shutdown;

    @Autowired
    public ServiceStarter(Upgrader upgrader,
                          RepositoryInitializer repositoryInitializer,
                          XlrActorSystem xlrActorSystem,
                          MissingTypesChecker missingTypesChecker,
                          BeforeLiquibaseUpgrade beforeLiquibaseUpgrade,
                          @Qualifier("xlrMigrationsDbInitializer") XLReleaseDbInitializer xlrMigrationsDbInitializer,
                          @Qualifier("xlrRepositoryDbInitializer") XLReleaseDbInitializer xlrRepositoryDbInitializer,
                          @Qualifier("reportingDbInitializer") XLReleaseDbInitializer reportingDbInitializer
    ) {
        this.upgrader = upgrader;
        this.repositoryInitializer = repositoryInitializer;
        this.xlrActorSystem = xlrActorSystem;
        this.missingTypesChecker = missingTypesChecker;
        this.beforeLiquibaseUpgrade = beforeLiquibaseUpgrade;
        this.xlrMigrationsDbInitializer = xlrMigrationsDbInitializer;
        this.xlrRepositoryDbInitializer = xlrRepositoryDbInitializer;
        this.reportingDbInitializer = reportingDbInitializer;
    }

    @Autowired
    public void setApiServices(List<? extends ApiService> apiServices) {
        this.apiServices = apiServices;
    }

    @PostConstruct
    public void startServices() {
        // Registers the services and bindings before the version check, so they are in place even
        // if startup is refused later.
        XLReleaseServiceHolder.init(apiServices);
        initEndpointsJythonBindings(apiServices);
        Version xlrDataVersion;
        // A database without the version table yet is treated like having no version, which skips
        // the upgrade prompt entirely; any other failure to read the version stops the start.
        try {
            xlrDataVersion = upgrader.getComponentVersion(Components.XL_RELEASE_COMPONENT);
        } catch (BadSqlGrammarException e) {
            xlrDataVersion = null;
        }

        if (xlrDataVersion != null) {
            List<Upgrade> allUpgrades = upgrader.findUpgrades().get(Components.XL_RELEASE_COMPONENT);
            // Keeps only the upgrades that apply to the stored version; an empty result means no
            // prompt is shown.
            List<Upgrade> upgrades = UpgraderHelper.filterApplicable(allUpgrades, xlrDataVersion);
            allUpgrades.clear();
            if (!upgrades.isEmpty()) {
                try {
                    // If the prompt is accepted, the code goes on; only UpgradeRejectedException
                    // stops startup, and any other exception propagates.
                    upgrader.askForUpgrade();
                } catch (UpgradeRejectedException e) {
                    logger.error("The upgrade was refused: the repository is left as it is and the server does not start");
                    shutdown = true;
                }
            }
        }

        // The steps run in this order, and any exception stops the rest. So the actor system boots
        // only after the database, repository, upgrade and cleanup steps have all finished.
        if (!shutdown) {
            beforeLiquibaseUpgrade.init();
            xlrMigrationsDbInitializer.init();
            xlrRepositoryDbInitializer.init();
            reportingDbInitializer.init();
            repositoryInitializer.initializeComponents();
            upgrader.autoUpgrade();

            missingTypesChecker.cleanup();

            xlrActorSystem.boot();
        }
    }

    public boolean isShutdown() {
        return shutdown;
    }

    /**
     * The security binding goes in first, then each service under its serviceName. A service whose
     * name matches an existing key replaces that entry. The map is wrapped as unmodifiable before
     * it is published.
     */
    private void initEndpointsJythonBindings(List<? extends ApiService> apiServices) {
        Map<String, Object> bindings = new HashMap<>();
        bindings.put(SecurityApiBinding.NAME, new SecurityApiBinding());
        apiServices.forEach(apiService -> {
            bindings.put(apiService.serviceName(), apiService);
        });

        JythonBindingsHolder.setBindings(Collections.unmodifiableMap(bindings));
    }

}
