/*
 * Message-only exception; its message is passed unchanged to the Exception constructor.
 */
package com.mileren.manager.rest.service

case class DataTypeNotFoundException(message: String) extends Exception(message: String)
