package org.apache.jackrabbit.core;

import org.apache.jackrabbit.core.config.RepositoryConfig;

import javax.jcr.RepositoryException;

/**
 * Stand-in (stubs/): the migrator's start names this repository class, which Apache Jackrabbit
 * does not have. It is a plain Jackrabbit RepositoryImpl whose factory method gives this type.
 */
public class ExtendedRepositoryImpl extends RepositoryImpl {

    protected ExtendedRepositoryImpl(RepositoryConfig config) throws RepositoryException {
        super(config);
    }

    public static ExtendedRepositoryImpl create(RepositoryConfig config) throws RepositoryException {
        return new ExtendedRepositoryImpl(config);
    }
}
