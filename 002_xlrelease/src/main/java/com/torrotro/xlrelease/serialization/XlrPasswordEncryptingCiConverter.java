/*
 * Extends the configuration-item converter with its own password reading and reference resolution.
 * Password string properties are set from the read value passed through
 * NonDecryptingPasswordEncrypter.ensureDecrypted, while other string properties go to the parent.
 * References gathered while reading are resolved afterwards. Ids read in the same pass are reused,
 * and the rest are read from the repository. resolveInternalReferences limits repository lookups
 * to ids under the referring CI's own release.
 */
package com.torrotro.xlrelease.serialization;

import com.torrotro.deployit.core.xml.PasswordEncryptingCiConverter;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ResolvingRepository;
import com.torrotro.xlrelease.service.NonDecryptingPasswordEncrypter;
import com.torrotro.xltype.serialization.CiReader;
import com.torrotro.xltype.serialization.CiReference;

import java.util.ArrayList;
import java.util.List;

public class XlrPasswordEncryptingCiConverter extends PasswordEncryptingCiConverter {
    private NonDecryptingPasswordEncrypter nonDecryptingPasswordEncrypter;

    public XlrPasswordEncryptingCiConverter(NonDecryptingPasswordEncrypter nonDecryptingPasswordEncrypter) {
        this.nonDecryptingPasswordEncrypter = nonDecryptingPasswordEncrypter;
    }

    @Override
    protected void readStringProperty(ConfigurationItem configurationItem, PropertyDescriptor propertyDescriptor, CiReader reader) {
        // Password properties skip the parent's string handling entirely.
        if (propertyDescriptor.isPassword()) {
            propertyDescriptor.set(configurationItem, nonDecryptingPasswordEncrypter.ensureDecrypted(reader.getStringValue()));
        } else {
            super.readStringProperty(configurationItem, propertyDescriptor, reader);
        }
    }

    @Override
    public void resolveReferences(Repository repository) {
        // Each reference is resolved in id order, and the resulting list replaces the reference's
        // value.
        for (CiReference reference : getReferences()) {
            List<ConfigurationItem> resolvedCIs = new ArrayList<>();
            for (String id : reference.getIds()) {
                ConfigurationItem alsoRead = getReadCIs().get(id);
                if (alsoRead != null) {
                    resolvedCIs.add(alsoRead);
                } else if (reference.getCi() instanceof Dependency && reference.getProperty().getName().equalsIgnoreCase("target")) {
                    // The cast requires the given repository to be a ResolvingRepository whenever
                    // such a reference is not already read; otherwise it throws
                    // ClassCastException.
                    ResolvingRepository resolvingRepository = (ResolvingRepository) repository;
                    resolvedCIs.add(resolvingRepository.read(id, false));
                } else {
                    resolvedCIs.add(repository.read(id));
                }
            }
            reference.set(resolvedCIs);
        }
    }

    /**
     * Resolves only references to CIs within the same release.
     */
    public void resolveInternalReferences(Repository repository) {
        for (CiReference reference : getReferences()) {
            List<ConfigurationItem> resolvedCIs = new ArrayList<>();
            for (String id : reference.getIds()) {
                ConfigurationItem alsoRead = getReadCIs().get(id);
                if (alsoRead != null) {
                    resolvedCIs.add(alsoRead);
                } else if (Ids.isReleaseId(id)) {
                    String releaseId = Ids.releaseIdFrom(reference.getCi().getId());
                    // Ids that do not start with the release id derived from the referring CI's
                    // own id are skipped rather than read.
                    if (id.startsWith(releaseId)) {
                        resolvedCIs.add(repository.read(id));
                    }
                }
            }
            reference.set(resolvedCIs);
        }
    }
}
