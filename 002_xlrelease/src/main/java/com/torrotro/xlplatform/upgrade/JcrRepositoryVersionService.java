package com.torrotro.xlplatform.upgrade;

import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.server.api.upgrade.Version;

/**
 * The data versions of the components, stored in the JCR repository.
 */
public class JcrRepositoryVersionService {
    private JcrTemplate jcrTemplate;

    public JcrRepositoryVersionService(JcrTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }

    /**
     * Null when the repository holds no version of the component.
     */
    public Version readVersionOfComponent(String component) {
        throw new UnsupportedOperationException("issue [jcr]");
    }
}
