package com.torrotro.xlrelease.repository.sql.persistence

import com.torrotro.xlrelease.db.sql.SqlBuilder
import org.springframework.jdbc.core.JdbcTemplate

class ReleasePersistence(securablePersistence: SecurablePersistence,
                         folderPersistence: FolderPersistence,
                         val jdbcTemplate: JdbcTemplate,
                         dialect: SqlBuilder.Dialect)
