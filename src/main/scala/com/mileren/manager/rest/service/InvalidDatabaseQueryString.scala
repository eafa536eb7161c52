/*
 * Message-only exception; the message becomes getMessage of the underlying Exception.
 */
package com.mileren.manager.rest.service

case class InvalidDatabaseQueryString(message: String) extends Exception(message: String)
