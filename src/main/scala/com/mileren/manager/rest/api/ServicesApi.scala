/*
 * Returns the services listing by passing the call straight to the implicitly supplied
 * DeploymentsService and returning its extended deployments.
 */
package com.mileren.manager.rest.api

import com.mileren.manager.rest.model.ExtendedProcessingUnit
import com.mileren.manager.rest.service.DeploymentsService

class ServicesApi(implicit service: DeploymentsService) extends ServicesApiSupport {

  override def servicesGet(): List[ExtendedProcessingUnit] = {
    service.getAllExtendedDeployments
  }

}
