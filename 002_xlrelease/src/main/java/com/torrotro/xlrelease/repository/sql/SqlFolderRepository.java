package com.torrotro.xlrelease.repository.sql;

import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.xlrelease.api.internal.InternalMetadataDecoratorService;
import com.torrotro.xlrelease.db.sql.SqlBuilder;
import com.torrotro.xlrelease.domain.folder.Folder;
import com.torrotro.xlrelease.repository.TeamRepository;
import com.torrotro.xlrelease.repository.sql.persistence.FolderPersistence;
import com.torrotro.xlrelease.repository.sql.persistence.ReleasePersistence;

import org.springframework.jdbc.core.JdbcTemplate;

public class SqlFolderRepository {
    private FolderPersistence folderPersistence;
    private ReleasePersistence releasePersistence;
    private TeamRepository teamRepository;
    private PermissionEnforcer permissionEnforcer;
    private InternalMetadataDecoratorService decoratorService;
    private JdbcTemplate jdbcTemplate;
    private SqlBuilder.Dialect dialect;

    public SqlFolderRepository(FolderPersistence folderPersistence, ReleasePersistence releasePersistence, TeamRepository teamRepository,
                               PermissionEnforcer permissionEnforcer, InternalMetadataDecoratorService decoratorService,
                               JdbcTemplate jdbcTemplate, SqlBuilder.Dialect dialect) {
        this.folderPersistence = folderPersistence;
        this.releasePersistence = releasePersistence;
        this.teamRepository = teamRepository;
        this.permissionEnforcer = permissionEnforcer;
        this.decoratorService = decoratorService;
        this.jdbcTemplate = jdbcTemplate;
        this.dialect = dialect;
    }

    public boolean exists(String folderId) {
        throw new UnsupportedOperationException("issue [sql]");
    }

    public Folder create(String parentId, Folder folder) {
        throw new UnsupportedOperationException("issue [sql]");
    }
}
