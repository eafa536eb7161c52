/*
 * Checks the UI servlet through the test webapp: any GET path, including client-side routes,
 * returns the index.html from the webapp sources, while paths under /assets are served as real
 * files.
 */
package com.mileren.manager.rest.api

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}

import com.mileren.manager.rest.TestWebapp
import org.junit.Assert._
import org.junit.Test

class UIServletTest {
  private val indexHtml = new String(Files.readAllBytes(Paths.get("src/main/webapp/assets/index.html")), UTF_8)

  @Test def everyGetPathServesIndexHtml(): Unit = {
    for (path <- Seq("/", "/some/client/route")) {
      val response = TestWebapp.get(path)
      assertEquals(path, 200, response.status)
      assertEquals(path, indexHtml, response.body)
    }
  }

  @Test def assetsAreServedAsFiles(): Unit = {
    val response = TestWebapp.get("/assets/index.html")
    assertEquals(200, response.status)
    assertEquals(indexHtml, response.body)
    // A missing asset gives 404 rather than falling back to index.html.
    assertEquals(404, TestWebapp.get("/assets/missing.js").status)
  }
}
