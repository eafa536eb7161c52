/*
 * Abstract servlet whose GET on its root answers with the HealthStatus a subclass's
 * healthstatusGet returns.
 */
package com.mileren.manager.rest.api

import javax.servlet.http.HttpServlet

import com.mileren.manager.rest.model._

abstract class HealthstatusApiSupport extends HttpServlet with ServletSupport {

  get("/") {
    healthstatusGet()
  }

  /**
   * expected return type: HealthStatus
   */
  def healthstatusGet(): HealthStatus
}
