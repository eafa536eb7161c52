/*
 * Tests ThresholdSettings, which reads config/ui/thresholds.properties under the folder named by
 * the com.gs.home property. Each test points that property at a fresh temp folder holding a known
 * file. Afterwards it restores the earlier value, or clears the property if it was unset.
 */
package com.mileren.newwebui.config

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}

import com.mileren.newwebui.config.ThresholdSettings.Bounds
import org.junit.Assert._
import org.junit.{After, Before, Test}

class ThresholdSettingsTest {
  private val previousHome = System.getProperty("com.gs.home")
  private val home: Path = Files.createTempDirectory("thresholds-home")
  private val file: Path = home.resolve("config/ui/thresholds.properties")

  @Before def setUp(): Unit = {
    System.setProperty("com.gs.home", home.toString)
    Files.createDirectories(file.getParent)
    Files.write(file, "orders.cpu=20%-70%\nstateful.cpu=60%\n".getBytes(UTF_8))
  }

  @After def tearDown(): Unit =
    if (previousHome == null) System.clearProperty("com.gs.home") else System.setProperty("com.gs.home", previousHome)

  @Test def serviceKeysComeBeforeTypeKeysAndDefaults(): Unit = {
    val settings = new ThresholdSettings(ThresholdSettings.loadProperties())
    // get tries its keys in order and then falls back to a built-in value, here 80% for
    // payments.ram; parse returns the upper or lower bound without the percent sign.
    assertEquals("20%-70%", settings.get("orders.cpu", "stateful.cpu"))
    assertEquals("60%", settings.get("payments.cpu", "stateful.cpu"))
    assertEquals("80%", settings.get("payments.ram", "stateful.ram"))
    assertEquals("70", settings.parse("20%-70%", Bounds.UPPER))
    assertEquals("20", settings.parse("20%-70%", Bounds.LOWER))
    assertEquals("60", settings.parse("60%", Bounds.UPPER))
  }

  @Test def reloadsAfterTheFileChanges(): Unit = {
    val settings = new ThresholdSettings(ThresholdSettings.loadProperties())
    settings.registerWatchForModifications()
    try {
      Files.write(file, "orders.cpu=95%\n".getBytes(UTF_8))
      val deadline = System.currentTimeMillis + 10000
      while (settings.get("orders.cpu") != "95%" && System.currentTimeMillis < deadline) Thread.sleep(100)
      assertEquals("95%", settings.get("orders.cpu"))
      // stateful.cpu is gone from the rewritten file, so it falls back to the default instead of
      // keeping 60%.
      assertEquals("80%", settings.get("stateful.cpu"))
    } finally settings.unRegisterWatchForModifications()
  }
}
