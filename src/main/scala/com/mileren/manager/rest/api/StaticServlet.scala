package com.mileren.manager.rest.api

import javax.servlet.http.HttpServlet

import com.mileren.manager.rest.CustomActionsManager
import com.mileren.manager.rest.resources.ResourceManager

/**
 * Catch-all of the REST base path: answers what no other REST servlet mounts; it has no routes
 * yet.
 */
class StaticServlet(customActions: CustomActionsManager, resourceManager: ResourceManager) extends HttpServlet with ServletSupport
