package com.mileren.manager.rest.service

/**
 * An operation that could not be carried out; the message tells why.
 */
case class CouldNotPerformOperationException(message: String) extends Exception(message: String)
