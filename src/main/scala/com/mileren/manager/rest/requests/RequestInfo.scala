package com.mileren.manager.rest.requests

/**
 * Who submitted a request, from where, when, and to which base URL.
 */
case class RequestInfo(submittedBy: String, submittedFrom: String, submittedAt: String, url: String)
