/*
 * The security uid lives on the release or folder row, and a non-null uid marks that container as
 * secured. getEffectiveSecuredCi walks up from an id through Ids.getParentId, asking the release
 * or folder table at each step, and falls back to the root folder. setSecured writes either the
 * container's own id or null.
 */
package com.torrotro.xlrelease.repository.sql;

import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.SecuredCi;
import com.torrotro.xlrelease.repository.SecuredCis;
import com.torrotro.xlrelease.repository.sql.persistence.FolderPersistence;
import com.torrotro.xlrelease.repository.sql.persistence.ReleasePersistence;

/**
 * The security uid of a secured release or folder is its own id; the root folder is secured.
 */
public class SqlSecuredCis implements SecuredCis {
    private FolderPersistence folderPersistence;
    private ReleasePersistence releasePersistence;

    public SqlSecuredCis(FolderPersistence folderPersistence, ReleasePersistence releasePersistence) {
        this.folderPersistence = folderPersistence;
        this.releasePersistence = releasePersistence;
    }

    @Override
    public SecuredCi getEffectiveSecuredCi(String id) {
        // Example: for release R in folder F under the root, R is checked, then F, and the loop
        // stops before the root itself. An id that is already the root returns the fallback at
        // once.
        for (String containerId = id; !Ids.isRoot(containerId); containerId = Ids.getParentId(containerId)) {
            // Ids.isReleaseId chooses which table holds this level's uid.
            String securityUid = Ids.isReleaseId(containerId) ? releasePersistence.getSecurityUid(containerId) : folderPersistence.getSecurityUid(containerId);
            if (securityUid != null) {
                return new SecuredCi(containerId, securityUid);
            }
        }
        // When no container on the path is secured, the root folder is the result, with its id as
        // the uid.
        return new SecuredCi(Ids.ROOT_FOLDER_ID, Ids.ROOT_FOLDER_ID);
    }

    @Override
    public void setSecured(String containerId, boolean secured) {
        // The uid is the container's own id, so a container secured here is returned with an id
        // equal to its uid.
        String securityUid = secured ? containerId : null;
        if (Ids.isReleaseId(containerId)) {
            releasePersistence.setSecurityUid(containerId, securityUid);
        } else {
            folderPersistence.setSecurityUid(containerId, securityUid);
        }
    }
}
