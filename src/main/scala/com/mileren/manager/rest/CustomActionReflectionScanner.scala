package com.mileren.manager.rest

import java.util.ServiceLoader

import org.openspaces.admin.Admin

import scala.collection.JavaConverters._

/**
 * Finds the custom actions that jars on the classpath declare (META-INF/services/
 * com.mileren.manager.rest.CustomAction) and registers each with the manager.
 */
class CustomActionReflectionScanner(customActions: CustomActionsManager, admin: Admin) {
  def scanClasspath(): Unit = ServiceLoader.load(classOf[CustomAction]).asScala.foreach(customActions.register)
}
