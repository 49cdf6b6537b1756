package com.torrotro.xlrelease.domain.events

/**
 * What happens in the server, published on the event bus; the bus sets the user who caused it.
 */
abstract class XLReleaseEvent {

  var username: String = _

}
