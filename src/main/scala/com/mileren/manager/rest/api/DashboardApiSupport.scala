/*
 * Abstract servlet whose GET on its root answers with the DashboardInfo a subclass's dashboardGet
 * returns.
 */
package com.mileren.manager.rest.api

import javax.servlet.http.HttpServlet

import com.mileren.manager.rest.model._

abstract class DashboardApiSupport extends HttpServlet with ServletSupport {

  get("/") {
    dashboardGet()
  }

  /**
   * expected return type: DashboardInfo
   */
  def dashboardGet(): DashboardInfo
}
