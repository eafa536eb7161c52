package com.mileren.manager.rest.requests.simple

import com.mileren.manager.rest.requests.RequestManager

/**
 * A request manager bounded by the number of pending and of completed requests it keeps.
 */
case class SimpleRequestManager(maxPending: Int, maxCompleted: Int) extends RequestManager
