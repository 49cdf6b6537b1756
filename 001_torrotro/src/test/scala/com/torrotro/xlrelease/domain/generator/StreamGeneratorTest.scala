/*
 * Checks that StreamGenerator.releases builds a release with as many tags, phases, tasks per phase
 * and comments per task as it is asked for. It also checks the release's fixed id, PLANNED status
 * and start and end dates, and that every task is flagged ATTENTION_NEEDED. The Java collections
 * are read through asScala.
 */
package com.torrotro.xlrelease.domain.generator

import com.torrotro.xlrelease.domain.status.{FlagStatus, ReleaseStatus}
import org.joda.time.LocalDateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class StreamGeneratorTest {

  @Test
  def L5_releasesHoldTheTagsPhasesTasksAndCommentsAsked(): Unit = {
    val release = StreamGenerator.releases(1, numTags = 3, numPhases = 2, numTasks = 2, numComments = 2).head

    assertEquals("Applications/Release1", release.getId)
    assertEquals(3, release.getTags.size)
    assertEquals(ReleaseStatus.PLANNED, release.getStatus)
    assertEquals(new LocalDateTime(2015, 4, 20, 15, 0).toDate, release.getStartDate)
    assertEquals(new LocalDateTime(2015, 4, 23, 15, 0).toDate, release.getEndDate)

    val phases = release.getPhases.asScala
    assertEquals(Seq("Applications/Release1/Phase100", "Applications/Release1/Phase101"), phases.map(_.getId))
    phases.foreach { phase =>
      assertEquals(2, phase.getTasks.size)
      phase.getTasks.asScala.foreach { task =>
        assertEquals(FlagStatus.ATTENTION_NEEDED, task.getFlagStatus)
        assertEquals(2, task.getComments.size)
      }
    }
    // Ids nest under the parent's id and count from 100 by position: the first phase, task and
    // comment give Phase100/Task100/Comment100, and the second of each gives 101.
    assertEquals("Applications/Release1/Phase100/Task100/Comment100", phases.head.getTasks.get(0).getComments.get(0).getId)
    assertEquals("Applications/Release1/Phase101/Task101/Comment101", phases(1).getTasks.get(1).getComments.get(1).getId)
  }
}
