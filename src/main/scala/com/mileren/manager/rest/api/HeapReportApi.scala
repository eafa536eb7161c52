/*
 * Exposes two heap-report endpoints, one keyed by id and partition and one by id alone, each
 * returning the deployments service's string report as is.
 */
package com.mileren.manager.rest.api

import com.mileren.manager.rest.service.DeploymentsService

class HeapReportApi(implicit service: DeploymentsService)
  extends HeapReportApiSupport {

  override def heapReportIdPartitionPartitionIdGet(id: String,  partitionId: String): String = {
    service.getHeapSizeReport(id, partitionId)
  }

  override def heapReportIdGetReportGet(id: String): String = {
    service.getReportBySpaceName(id)
  }

}
