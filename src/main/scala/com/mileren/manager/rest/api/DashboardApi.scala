/*
 * Serves the dashboard endpoint by returning the implicitly supplied deployments service's
 * dashboard info unchanged.
 */
package com.mileren.manager.rest.api

import com.mileren.manager.rest.model.DashboardInfo
import com.mileren.manager.rest.service.DeploymentsService

class DashboardApi (implicit service: DeploymentsService)
  extends DashboardApiSupport {
  override def dashboardGet(): DashboardInfo = {service.getDashboardInfo}
}
