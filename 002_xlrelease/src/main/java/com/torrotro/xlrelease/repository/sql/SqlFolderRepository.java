/*
 * Stores folders as rows of id, parent id and JSON written by PasswordEncryptingCiConverter, and
 * reads that JSON back with the same converter. findById turns a missing row into
 * NotFoundException.
 */
package com.torrotro.xlrelease.repository.sql;

import com.torrotro.deployit.core.xml.PasswordEncryptingCiConverter;
import com.torrotro.deployit.exception.NotFoundException;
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
        return folderPersistence.exists(folderId);
    }

    public Folder create(String parentId, Folder folder) {
        // The parent id is stored separately from the folder's own id and is not checked against
        // it.
        folderPersistence.insert(folder.getId(), parentId, new PasswordEncryptingCiConverter().toJson(folder));
        return folder;
    }

    public Folder findById(String folderId) {
        String content = folderPersistence.findContent(folderId);
        // A null content means no row for the id.
        if (content == null) {
            throw new NotFoundException("Folder [%s] not found", folderId);
        }
        return new PasswordEncryptingCiConverter().fromJson(content);
    }
}
