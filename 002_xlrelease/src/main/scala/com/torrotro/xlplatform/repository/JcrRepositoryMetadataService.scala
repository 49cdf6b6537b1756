/*
 * Reads and writes the repository id as the property "repository.id" of the node "/metadata", each
 * inside a JcrTemplate session.
 */
package com.torrotro.xlplatform.repository

import com.torrotro.deployit.jcr.JcrTemplate
import org.apache.jackrabbit.commons.JcrUtils

/**
 * Metadata of the JCR repository, such as its repository id: properties of the node "/metadata".
 */
class JcrRepositoryMetadataService(jcrTemplate: JcrTemplate) {

  import JcrRepositoryMetadataService._

  /**
   * A missing property gives None, so a repository without the property reads as having no id.
   */
  def queryRepositoryId(): Option[String] = jcrTemplate.execute[Option[String]](session =>
    if (session.propertyExists(s"$METADATA/$REPOSITORY_ID")) Some(session.getProperty(s"$METADATA/$REPOSITORY_ID").getString) else None)

  /**
   * getOrCreateByPath makes "/metadata" as nt:unstructured when it is absent, so the first save
   * needs no existing node.
   */
  def saveRepositoryId(repositoryId: String): Unit = jcrTemplate.execute[AnyRef](session =>
    JcrUtils.getOrCreateByPath(METADATA, "nt:unstructured", session).setProperty(REPOSITORY_ID, repositoryId))
}

object JcrRepositoryMetadataService {
  val METADATA = "/metadata"
  val REPOSITORY_ID = "repository.id"
}
