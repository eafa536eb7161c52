package com.mileren.manager.rest.requests

/**
 * Keeps the requests that the REST API runs.
 */
trait RequestManager
