package com.mileren.manager.rest.service

/**
 * The service behind the requests API, which has no routes yet.
 */
class RequestService
