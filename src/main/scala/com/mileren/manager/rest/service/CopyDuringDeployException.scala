/*
 * Message-only exception; the case class lets callers pattern-match on the message.
 */
package com.mileren.manager.rest.service

case class CopyDuringDeployException(message: String) extends Exception(message: String)
