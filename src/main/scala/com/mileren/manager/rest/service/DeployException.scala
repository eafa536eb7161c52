/*
 * Message-only exception; as a case class, two instances with equal messages compare equal.
 */
package com.mileren.manager.rest.service

case class DeployException(message: String) extends Exception(message: String)
