package com.torrotro.xlrelease.repository

import com.torrotro.deployit.jcr.JcrTemplate
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.xlrelease.domain.Task

/**
 * The backups of tasks in the JCR repository: the task as it was before it was last changed, kept
 * to restore it. The backup of a task is the item at "&lt;task id&gt;/backup", a node under the
 * task's node that none of the task's properties holds.
 */
class JcrTaskBackup(jcrTemplate: JcrTemplate, repositoryService: RepositoryService) {

  def hasBackup(task: Task): Boolean = repositoryService.exists(JcrTaskBackup.backupId(task))

  /** The backup, with the id of the task. */
  def getMeTheBackupTask(task: Task): Option[Task] =
    if (hasBackup(task)) {
      val backup: Task = repositoryService.read(JcrTaskBackup.backupId(task))
      backup.setId(task.getId)
      Some(backup)
    } else None
}

object JcrTaskBackup {
  def backupId(task: Task): String = task.getId + "/backup"
}
