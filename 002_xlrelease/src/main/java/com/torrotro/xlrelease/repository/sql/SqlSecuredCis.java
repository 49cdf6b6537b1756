package com.torrotro.xlrelease.repository.sql;

import com.torrotro.xlrelease.repository.SecuredCi;
import com.torrotro.xlrelease.repository.SecuredCis;
import com.torrotro.xlrelease.repository.sql.persistence.FolderPersistence;
import com.torrotro.xlrelease.repository.sql.persistence.ReleasePersistence;

public class SqlSecuredCis implements SecuredCis {
    private FolderPersistence folderPersistence;
    private ReleasePersistence releasePersistence;

    public SqlSecuredCis(FolderPersistence folderPersistence, ReleasePersistence releasePersistence) {
        this.folderPersistence = folderPersistence;
        this.releasePersistence = releasePersistence;
    }

    @Override
    public SecuredCi getEffectiveSecuredCi(String id) {
        throw new UnsupportedOperationException("issue [sql]");
    }
}
