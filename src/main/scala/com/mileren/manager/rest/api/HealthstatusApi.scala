/*
 * Serves the health-status endpoint by returning the deployments service's
 * processing-unit-instance health status unchanged.
 */
package com.mileren.manager.rest.api

import com.mileren.manager.rest.model.HealthStatus
import com.mileren.manager.rest.service.DeploymentsService

class HealthstatusApi (implicit service: DeploymentsService)
  extends HealthstatusApiSupport {
  override def healthstatusGet(): HealthStatus = {service.getProcessingUnitInstancesHealthStatus}
}
