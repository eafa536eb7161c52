package com.mileren.manager.rest.api

import com.mileren.manager.rest.service.{IdNotFoundException, InvalidUsernameOrPassword}
import grizzled.slf4j.Logger
import org.json4s.{DefaultFormats, Formats}
import org.scalatra.ScalatraServlet
import org.scalatra.json.JacksonJsonSupport

import scala.util.{Failure, Success, Try}

/**
 * Base of the REST servlets: JSON answers, a logger, and the error status of a failed call: 404
 * for an unknown id, 401 for rejected database credentials, else 500.
 */
trait ServletSupport extends ScalatraServlet with JacksonJsonSupport {
  val logger = Logger(getClass)

  protected implicit val jsonFormats: Formats = DefaultFormats

  before() {
    contentType = formats("json")
  }

  error {
    case e: IdNotFoundException =>
      status = 404
      e.getMessage
  }

  def errorStatus(throwable: Throwable): Int = throwable match {
    case _: IdNotFoundException => 404
    case _: InvalidUsernameOrPassword => 401
    case _ => 500
  }

  def getOrHalt[T](result: Try[T]): T = result match {
    case Success(value) => value
    case Failure(throwable) => halt(errorStatus(throwable), throwable.getMessage)
  }
}
