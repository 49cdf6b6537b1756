/*
 * Generates synthetic release data as lazily built, endless streams in which each release, phase,
 * task and comment has a hierarchical id and random strings for its text. Each level builds its
 * children by taking a fixed number of elements from the next level's stream and converting them
 * to an array. That forces the children immediately, while the next sibling is built only when the
 * caller reads it. Dates, flag status and release status are constants.
 */
package com.torrotro.xlrelease.domain.generator

import com.torrotro.xlrelease.domain._
import com.torrotro.xlrelease.domain.status.{FlagStatus, ReleaseStatus}
import com.torrotro.xlrelease.builder.{CommentBuilder, PhaseBuilder, ReleaseBuilder, TaskBuilder}
import org.joda.time.LocalDateTime

import scala.util.Random

// Infinite lazy streams of domain objects filled with random text; callers take as many as they need.
object StreamGenerator {

  /**
   * A fixed date keeps start dates identical across runs; the end date is always three days later.
   */
  val DEFAULT_DATE: LocalDateTime = new LocalDateTime(2015, 4, 20, 15, 0)
  /**
   * Every child stream restarts its numbering here, so child ids are unique only together with
   * their parent's id prefix.
   */
  val DEFAULT_BASE_ID = 100
  val DEFAULT_TITLE_LENGTH = 48
  val DEFAULT_DESCRIPTION_LENGTH = 128

  val DEFAULT_TAGS_NUM = 512
  val DEFAULT_TAG_LENGTH = 12

  val DEFAULT_PHASES_NUM = 16
  val DEFAULT_TASKS_NUM = 16
  val DEFAULT_COMMENTS_NUM = 16

  val DEFAULT_COMMENT_LENGTH = 1024
  val DEFAULT_AUTHOR_LENGTH = 8

  def tags(textSize:Int=DEFAULT_TAG_LENGTH): Stream[String] = {
    // The tail after #:: is evaluated only when read, so this unbounded recursion does not
    // overflow unless the caller forces the whole stream.
    Random.nextString(textSize) #:: tags(textSize)
  }

  def comments(parentId: String, baseId: Int, textSize:Int=DEFAULT_COMMENT_LENGTH):Stream[Comment] = {
    // For parent "Applications/Release100/Phase100/Task100", the first id is
    // ".../Task100/Comment100", the next ".../Comment101".
    val id: String = parentId + "/Comment" + baseId
    CommentBuilder.newComment()
      .withId(id)
      .withAuthor(Random.nextString(DEFAULT_AUTHOR_LENGTH))
      .withText(Random.nextString(textSize))
      .build() #:: comments(parentId,baseId + 1,textSize)
  }

  def tasks(parentId: String, baseId: Int, numComments:Int= DEFAULT_COMMENTS_NUM, commentTextSize:Int=DEFAULT_COMMENT_LENGTH):Stream[Task] = {
    val id: String = parentId + "/Task" + baseId
    TaskBuilder.newTask()
      .withId(id)
      .withTitle(Random.nextString(DEFAULT_TITLE_LENGTH))
      .withComments(comments(id,DEFAULT_BASE_ID, commentTextSize).take(numComments).toArray: _*)
      .withDescription(Random.nextString(DEFAULT_DESCRIPTION_LENGTH))
      .withFlagStatus(FlagStatus.ATTENTION_NEEDED)
      .withFlagComment(Random.nextString(DEFAULT_TITLE_LENGTH))
      .build()  #:: tasks(parentId,baseId+1,numComments,commentTextSize)
  }

  def phases(releaseId: String, baseId: Int, numTasks:Int=DEFAULT_TASKS_NUM, numComments:Int= DEFAULT_COMMENTS_NUM, commentTextSize:Int=DEFAULT_COMMENT_LENGTH):Stream[Phase] = {
    val id: String = releaseId + "/Phase" + baseId
    PhaseBuilder.newPhase()
      .withId(id)
      .withTitle(Random.nextString(DEFAULT_TITLE_LENGTH))
      .withDescription(Random.nextString(DEFAULT_DESCRIPTION_LENGTH))
      .withTasks(tasks(id, DEFAULT_BASE_ID, numComments,commentTextSize).take(numTasks).toArray: _*)
      .build() #:: phases(releaseId, baseId + 1, numTasks, numComments,commentTextSize)
  }

  /**
   * With the defaults, each release holds 16 × 16 × 16 = 4096 comments of 1024 characters each. A
   * retained Stream head keeps every forced release in memory.
   */
  def releases(baseId:Int, numTags:Int=DEFAULT_TAGS_NUM, tagTextSize:Int=DEFAULT_TAG_LENGTH,numPhases:Int=DEFAULT_PHASES_NUM,numTasks:Int=DEFAULT_TASKS_NUM, numComments:Int=DEFAULT_COMMENTS_NUM , commentTextSize:Int=DEFAULT_COMMENT_LENGTH):Stream[Release] = {
    val id: String = "Applications/Release" + baseId
    ReleaseBuilder.newRelease()
      .withId(id)
      .withTags(tags(tagTextSize).take(numTags).toArray: _*)
      .withTitle(Random.nextString(DEFAULT_TITLE_LENGTH))
      .withStartDate(DEFAULT_DATE.toDate)
      .withEndDate(DEFAULT_DATE.plusDays(3).toDate)
      .withStatus(ReleaseStatus.PLANNED)
      .withPhases(phases(id,DEFAULT_BASE_ID, numTasks, numComments, commentTextSize).take(numPhases).toArray: _*)
      .build()  #:: releases(baseId+1, numTags, tagTextSize, numPhases, numTasks, numComments, commentTextSize)
  }

}
