/*
 * Serves space views from DeploymentsService: the utilization of all spaces, and, for a space
 * named in the path, its instances or one type's properties; unknown names end in 404.
 */
package com.mileren.manager.rest.api

import javax.servlet.http.HttpServlet

import com.mileren.manager.rest.service.DeploymentsService

class SpacesApi(implicit service: DeploymentsService) extends HttpServlet with ServletSupport {

  get("/utilization") {
    service.getSpacesUtilization
  }

  get("/:id/instances") {
    service.getSpaceInstances(params("id"))
  }

  get("/:id/statistics/dataTypeProperties/:dataTypeName") {
    service.getSpaceTypeProperties(params("id"), params("dataTypeName"))
  }
}
