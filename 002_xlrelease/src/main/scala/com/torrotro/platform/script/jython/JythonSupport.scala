package com.torrotro.platform.script.jython

object JythonSupport {

  /**
   * The writer that Jython scripts print to; each thread writes to the writer it registered.
   */
  def outWriterDecorator(): ThreadLocalWriterDecorator =
    throw new UnsupportedOperationException("issue [scripts]")
}
