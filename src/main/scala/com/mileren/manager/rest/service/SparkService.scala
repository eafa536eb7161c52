package com.mileren.manager.rest.service

/**
 * The service behind the Spark API, which has no routes yet.
 */
class SparkService
