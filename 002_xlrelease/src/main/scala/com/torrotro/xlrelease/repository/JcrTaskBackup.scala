package com.torrotro.xlrelease.repository

import com.torrotro.deployit.jcr.JcrTemplate
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.xlrelease.domain.Task

/**
 * The backups of tasks in the JCR repository: the task as it was before it was last changed, kept
 * to restore it.
 */
class JcrTaskBackup(jcrTemplate: JcrTemplate, repositoryService: RepositoryService) {

  def hasBackup(task: Task): Boolean = throw new UnsupportedOperationException("issue [jcr]")

  def getMeTheBackupTask(task: Task): Option[Task] = throw new UnsupportedOperationException("issue [jcr]")
}
