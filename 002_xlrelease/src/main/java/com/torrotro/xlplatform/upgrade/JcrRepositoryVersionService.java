package com.torrotro.xlplatform.upgrade;

import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.server.api.upgrade.Version;
import org.apache.jackrabbit.commons.JcrUtils;

/**
 * The data versions of the components, stored in the JCR repository: one property per component
 * on the node "/versions".
 */
public class JcrRepositoryVersionService {
    private static final String VERSIONS = "/versions";

    private JcrTemplate jcrTemplate;

    public JcrRepositoryVersionService(JcrTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }

    /**
     * Null when the repository holds no version of the component.
     */
    public Version readVersionOfComponent(String component) {
        String path = VERSIONS + "/" + component;
        return jcrTemplate.execute(session -> session.propertyExists(path) ? Version.valueOf(component, session.getProperty(path).getString()) : null);
    }

    public void storeVersionOfComponent(Version version) {
        jcrTemplate.execute(session -> JcrUtils.getOrCreateByPath(VERSIONS, "nt:unstructured", session)
                .setProperty(version.getComponent(), version.getVersion()));
    }
}
