/*
 * Answers GET on its root with the InfoService's environment info, written as JSON.
 */
package com.mileren.manager.rest.api

import javax.servlet.http.HttpServlet

import com.mileren.manager.rest.service.InfoService

class InfoApi(implicit service: InfoService) extends HttpServlet with ServletSupport {

  get("/") {
    service.getEnvironmentInfo
  }
}
