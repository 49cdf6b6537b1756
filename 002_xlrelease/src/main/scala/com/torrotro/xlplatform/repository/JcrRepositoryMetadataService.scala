package com.torrotro.xlplatform.repository

import com.torrotro.deployit.jcr.JcrTemplate

/**
 * Metadata of the JCR repository, such as its repository id.
 */
class JcrRepositoryMetadataService(jcrTemplate: JcrTemplate) {

  def queryRepositoryId(): Option[String] = throw new UnsupportedOperationException("issue [jcr]")
}
