package com.mileren.manager.rest.api

import javax.servlet.http.HttpServlet

import com.mileren.manager.rest.service.HostService

/**
 * The REST API of containers; it has no routes yet.
 */
class ContainersApi(implicit service: HostService) extends HttpServlet with ServletSupport
