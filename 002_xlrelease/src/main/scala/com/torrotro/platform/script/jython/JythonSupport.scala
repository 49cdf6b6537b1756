package com.torrotro.platform.script.jython

object JythonSupport {

  private val outWriter = new ThreadLocalWriterDecorator

  /**
   * The writer that Jython scripts print to; each thread writes to the writer it registered.
   */
  def outWriterDecorator(): ThreadLocalWriterDecorator = outWriter
}
