/*
 * Tests basic authentication of the REST UI, which is switched by three system properties that
 * RestSecurityManager.init reads. Each test sets the properties through secure, and the @After
 * hook clears them and initialises again, so no test leaves secured mode on for the next.
 * RequestInfoServlet echoes the request info that the authentication trait records.
 */
package com.mileren.manager.rest.security

import com.mileren.manager.rest.TestWebapp
import com.mileren.manager.rest.requests.RequestsSupport
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.servlet.{ServletContextHandler, ServletHolder}
import org.junit.Assert._
import org.junit.{After, Test}
import org.scalatra.ScalatraServlet

class RequestInfoServlet extends ScalatraServlet with XAPBasicAuthenticationSupport with RequestsSupport {
  get("/") {
    Seq(requestInfo.submittedBy, requestInfo.submittedFrom, requestInfo.url).mkString(" ")
  }
}

class SecurityTest {
  private val settings = Seq("com.gs.security.enabled", "com.gs.security.username", "com.gs.security.password")

  private def secure(values: String*): Unit = {
    // zip stops at the shorter list, so passing fewer values sets only the leading properties.
    settings.zip(values).foreach { case (name, value) => System.setProperty(name, value) }
    RestSecurityManager.init()
  }

  @After def unsecure(): Unit = {
    settings.foreach(System.clearProperty)
    // With no properties set, init is expected to succeed with None, meaning security is off.
    assertEquals(None, RestSecurityManager.init().get)
  }

  @Test def securedUiAsksForCredentials(): Unit = {
    secure("true", "admin", "secret")
    val anonymous = TestWebapp.get("/")
    assertEquals(401, anonymous.status)
    assertTrue(anonymous.headers("WWW-Authenticate").startsWith("Basic"))
    // A wrong password is rejected just as a request without credentials is.
    assertEquals(401, TestWebapp.get("/", Some("admin" -> "wrong")).status)
    assertEquals(200, TestWebapp.get("/", Some("admin" -> "secret")).status)
  }

  @Test def nonSecuredUiLetsEveryoneIn(): Unit = {
    assertEquals(200, TestWebapp.get("/").status)
  }

  @Test def securedModeNeedsItsUser(): Unit = {
    System.setProperty("com.gs.security.enabled", "true")
    assertTrue(RestSecurityManager.init().isFailure)
  }

  @Test def requestInfoRecordsTheSignedInUserOrAnonymous(): Unit = {
    val server = new Server(0)
    val context = new ServletContextHandler()
    context.addServlet(new ServletHolder(new RequestInfoServlet), "/*")
    server.setHandler(context)
    server.start()
    try {
      val port = server.getURI.getPort
      def info(credentials: Option[(String, String)]): String = TestWebapp.request(s"http://localhost:$port/", credentials).body
      // The servlet is started before security is enabled; its reply is the user, the client
      // address and the URL joined by spaces, with anonymous when nobody signed in.
      assertEquals(s"anonymous 127.0.0.1 http://localhost:$port", info(None))
      secure("true", "admin", "secret")
      assertEquals(s"admin 127.0.0.1 http://localhost:$port", info(Some("admin" -> "secret")))
    } finally server.stop()
  }
}
