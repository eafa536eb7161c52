package com.mileren.manager.rest

import scala.collection.concurrent.TrieMap

/**
 * An action that a plug-in adds to the REST API, found on the classpath by
 * CustomActionReflectionScanner.
 */
trait CustomAction {
  def name: String
}

/**
 * The custom actions found, by name.
 */
class CustomActionsManager {
  val actions = TrieMap[String, CustomAction]()

  def register(action: CustomAction): Unit = actions.put(action.name, action)
}
