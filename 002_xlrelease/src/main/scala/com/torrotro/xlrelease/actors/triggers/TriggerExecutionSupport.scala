package com.torrotro.xlrelease.actors.triggers

object TriggerExecutionSupport {

  /**
   * What a release trigger's script leaves behind: its new state and the values of its
   * "variables" properties.
   */
  case class ReleaseTriggerResults(triggerState: String, variables: java.util.Map[String, AnyRef])

  def releaseTriggerResults(triggerState: String, variables: java.util.Map[String, AnyRef]): ReleaseTriggerResults =
    ReleaseTriggerResults(triggerState, variables)
}
