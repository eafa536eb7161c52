package com.mileren.manager.rest.api

import javax.servlet.http.HttpServlet

import com.mileren.manager.rest.service.SparkService

/**
 * The REST API of Spark applications; it has no routes yet.
 */
class SparkApi(implicit service: SparkService) extends HttpServlet with ServletSupport
