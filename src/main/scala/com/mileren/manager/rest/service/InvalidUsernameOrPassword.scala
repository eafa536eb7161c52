/*
 * Message-only exception; the case class also makes the message available through its field.
 */
package com.mileren.manager.rest.service

case class InvalidUsernameOrPassword(message: String) extends Exception(message: String)
