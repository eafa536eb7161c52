/*
 * Serves a single-page UI behind basic authentication: index.html for any path, static files under
 * /assets, and UI events over an Atmosphere websocket at /ui-events through one shared session
 * handler.
 */
package com.mileren.manager.rest.api

import javax.servlet.http.HttpServlet
import javax.sql.DataSource

import com.mileren.manager.rest.security.XAPBasicAuthenticationSupport
import com.mileren.newwebui.websockets.handlers.WebSocketSessionHandler
import org.json4s.{DefaultFormats, Formats}
import org.scalatra.ScalatraServlet
import org.scalatra.atmosphere.AtmosphereSupport
import org.scalatra.json.JacksonJsonSupport

class UIServlet(dataSource: DataSource) extends HttpServlet
  with ScalatraServlet
  with AtmosphereSupport
  with JacksonJsonSupport
  with XAPBasicAuthenticationSupport {

  override implicit protected val jsonFormats: Formats = DefaultFormats

  val handler = new WebSocketSessionHandler(dataSource)
  // The handler starts once per servlet instance and is shared by every Atmosphere client; destroy
  // stops it before the servlet shuts down.
  handler.postConstruct()

  override def destroy(): Unit = {
    handler.destroy()
    super.destroy()
  }

  before() {
    // Every request must be authenticated before it is served
    assertAuthenticated(request, response)

    enrichResponse(response).headers += ("Access-Control-Allow-Origin" -> "*")
  }

  get("/*") {
    contentType = formats("html")

    servletContext.getResourceAsStream("/assets/index.html")
  }

  // Scalatra tries the last-defined route first, so asset requests reach this route before the
  // catch-all above; a missing file halts with 404.
  get("/assets/*") {
    serveStaticResource()(request, response).getOrElse(halt(404))
  }

  atmosphere("/ui-events") {
    new GSAtmosphereClient(handler)
  }

  error {
    case t: Throwable => log("Error in servlet", t)
  }

}
