package com.mileren.manager.rest.service

/**
 * Thrown or returned when no grid component has the requested id.
 */
case class IdNotFoundException(message: String) extends Exception(message: String)
