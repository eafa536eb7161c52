package com.mileren.manager.rest.api

import javax.servlet.http.HttpServlet

abstract class HeapReportApiSupport extends HttpServlet with ServletSupport {

  get("/:id/partition/:partitionId") {
    heapReportIdPartitionPartitionIdGet(params("id"), params("partitionId"))
  }

  get("/:id/getReport") {
    heapReportIdGetReportGet(params("id"))
  }

  /**
   * expected return type: String (the report's JSON)
   */
  def heapReportIdPartitionPartitionIdGet(id: String, partitionId: String): String

  /**
   * expected return type: String (the report's JSON)
   */
  def heapReportIdGetReportGet(id: String): String
}
