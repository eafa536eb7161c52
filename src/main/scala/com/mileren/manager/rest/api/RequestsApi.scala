package com.mileren.manager.rest.api

import javax.servlet.http.HttpServlet

import com.mileren.manager.rest.service.RequestService

/**
 * The REST API of requests; it has no routes yet.
 */
class RequestsApi(implicit service: RequestService) extends HttpServlet with ServletSupport
