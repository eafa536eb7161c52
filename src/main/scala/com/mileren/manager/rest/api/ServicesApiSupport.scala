/*
 * Abstract servlet whose GET on its root answers with the service list a subclass's servicesGet
 * returns, as JSON.
 */
package com.mileren.manager.rest.api

import javax.servlet.http.HttpServlet

import com.mileren.manager.rest.model._

abstract class ServicesApiSupport extends HttpServlet with ServletSupport {

  get("/") {
    servicesGet()
  }

  /**
   * expected return type: List[ExtendedProcessingUnit]
   */
  def servicesGet(): List[ExtendedProcessingUnit]
}
