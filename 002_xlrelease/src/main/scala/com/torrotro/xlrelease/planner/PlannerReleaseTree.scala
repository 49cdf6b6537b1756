package com.torrotro.xlrelease.planner

/**
 * A release to plan, as the tree of its phases and tasks.
 */
case class PlannerReleaseTree(root: PlannerReleaseItem)
