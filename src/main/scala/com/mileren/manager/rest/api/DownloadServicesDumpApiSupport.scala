/*
 * Abstract servlet whose GET on its root answers with the string a subclass's
 * downloadServicesDumpGet returns.
 */
package com.mileren.manager.rest.api

import javax.servlet.http.HttpServlet

abstract class DownloadServicesDumpApiSupport extends HttpServlet with ServletSupport {

  get("/") {
    downloadServicesDumpGet()
  }

  /**
   * expected return type: String
   */
  def downloadServicesDumpGet(): String
}
