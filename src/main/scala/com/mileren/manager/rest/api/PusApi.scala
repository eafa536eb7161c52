/*
 * Serves the utilization of one service, named by the path id, through DeploymentsService: per
 * instance, and per host running its instances.
 */
package com.mileren.manager.rest.api

import javax.servlet.http.HttpServlet

import com.mileren.manager.rest.service.DeploymentsService

class PusApi(implicit service: DeploymentsService) extends HttpServlet with ServletSupport {

  get("/:id/instances/utilization") {
    service.getProcessingUnitInstancesUtilization(params("id"))
  }

  get("/:id/hostUtilization") {
    service.getProcessingUnitHostUtilization(params("id"))
  }
}
