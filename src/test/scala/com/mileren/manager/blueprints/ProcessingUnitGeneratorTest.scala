/*
 * Drives ProcessingUnitGenerator end to end against a copy of the db-service example blueprint
 * placed under a temporary home folder. Each test points the com.gs.home property at that folder
 * and restores the earlier value afterwards. Requests are built as JSON holding a space config, a
 * DB config and table metadata. The tests check the generated POJO source, the rendered properties
 * and script, the zip made of the generated folder, and how deploy treats the start script's exit
 * code.
 */
package com.mileren.manager.blueprints

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, Paths}
import java.util.zip.ZipFile

import com.mileren.manager.rest.service.DeployException
import org.junit.Assert._
import org.junit.rules.TemporaryFolder
import org.junit.{After, Before, Rule, Test}

import scala.collection.JavaConverters._

class ProcessingUnitGeneratorTest {
  private val tmp = new TemporaryFolder
  @Rule def folder: TemporaryFolder = tmp

  private val Blueprint = "db-service"
  /**
   * The model module's source folder expected for serviceName orders-service and projectGroup
   * com.acme.orders, as the assertions below check.
   */
  private val ModelDir = "orders-service-model/src/main/java/com/acme/orders/model"

  private val Orders =
    """{"name":"ORDERS","suggestedPojoClassName":"Orders","schema":"PUBLIC","type":"TABLE",
      | "columns":[{"name":"ORDER_ID","suggestedFieldName":"orderId","type":"INTEGER"},
      |   {"name":"LINE_NO","suggestedFieldName":"lineNo","type":"SMALLINT"},
      |   {"name":"CUSTOMER","suggestedFieldName":"customer","type":"VARCHAR"},
      |   {"name":"CREATED","suggestedFieldName":"created","type":"TIMESTAMP"},
      |   {"name":"NOTES","suggestedFieldName":"notes","type":"LONGVARCHAR"}],
      | "indexes":[{"name":"IDX_CUSTOMER","columns":["CUSTOMER"]}],
      | "primaryKeys":["ORDER_ID","LINE_NO"]}""".stripMargin
  /**
   * Has no primaryKeys, so generatesProjectAndPojos expects no class for it.
   */
  private val AuditLog =
    """{"name":"AUDIT_LOG","suggestedPojoClassName":"AuditLog","type":"TABLE",
      | "columns":[{"name":"MESSAGE","suggestedFieldName":"message","type":"VARCHAR"}]}""".stripMargin

  /**
   * Joins the given table objects with commas into dbMetadata, so no arguments yield an empty
   * array; numberOfPartitions and ha are the values space.properties must echo.
   */
  private def request(tables: String*): String =
    s"""{"spaceConfig":{"serviceName":"orders-service","projectGroup":"com.acme.orders","projectVersion":"1.0",
       |  "spaceName":"ordersSpace","hibernateVersion":"5.4.3","hibernateDialect":"org.hibernate.dialect.HSQLDialect",
       |  "numberOfPartitions":2,"ha":true,"memoryPerInstance":"512m","mirrorMemory":"256m"},
       | "dbConfig":{"driverClass":"org.hsqldb.jdbc.JDBCDriver","mavenGroupId":"org.hsqldb","mavenArtifactId":"hsqldb",
       |  "mavenVersion":"2.7.4","connectionString":"jdbc:hsqldb:mem:orders","rowLimit":1000,"user":"sa","password":""},
       | "dbMetadata":[${tables.mkString(",")}]}""".stripMargin

  private def home: Path = tmp.getRoot.toPath

  private def read(p: Path): String = new String(Files.readAllBytes(p), UTF_8)

  /**
   * Read when JUnit builds the instance for a test, before setUp changes the property, so tearDown
   * can put it back.
   */
  private val previousHome = System.getProperty("com.gs.home")

  @Before def setUp(): Unit = {
    System.setProperty("com.gs.home", home.toString)
    Files.createDirectories(home.resolve("work"))
    // The relative examples path resolves against the working directory of the test run; the copy
    // lands under config/blueprints of the temporary home.
    ProcessingUnitGenerator.copyRecursively(Paths.get("examples/blueprints", Blueprint),
      home.resolve("config/blueprints").resolve(Blueprint))
  }

  @After def tearDown(): Unit =
    // A null value would make System.setProperty throw NullPointerException, so an absent property
    // is cleared instead.
    if (previousHome == null) System.clearProperty("com.gs.home") else System.setProperty("com.gs.home", previousHome)

  @Test def generatesProjectAndPojos(): Unit = {
    val target = ProcessingUnitGenerator.generate(Blueprint, request(Orders, AuditLog)).getTarget
    assertEquals(Blueprint, target.getFileName.toString)

    val model = target.resolve(ModelDir)
    assertFalse("sample class removed", Files.exists(model.resolve("Person.java")))
    assertFalse("table without primary key skipped", Files.exists(model.resolve("AuditLog.java")))
    val pojo = read(model.resolve("Orders.java"))
    // Each snippet is only checked with contains, so the snippets may come in any order; the
    // failure message shows the whole source.
    Seq(
      "package com.acme.orders.model;",
      "import com.mileren.annotation.pojo.*;\nimport javax.persistence.*;\n",
      "// WARNING: More than one primary keys is defined in table [ORDERS], only the first one [ORDER_ID]",
      "@Entity\n@SpaceClass\n@Table(name=\"ORDERS\")\npublic class Orders {",
      "    private int orderId;",
      "    public Orders() {",
      "    @Column(name=\"ORDER_ID\")\n    @SpaceId\n    @Id\n    public int getOrderId() {",
      "    public void setOrderId(int orderId) {\n        this.orderId = orderId;",
      "    @Column(name=\"LINE_NO\")\n    public int getLineNo() {",
      "    @Column(name=\"CUSTOMER\")\n    @SpaceIndex\n    public String getCustomer() {",
      "    public void setCreated(java.sql.Timestamp created) {",
      "    public void setNotes(String notes) {"
    ).foreach(s => assertTrue(s"POJO source has [$s]:\n$pojo", pojo.contains(s)))

    val properties = read(target.resolve("orders-service-space/space.properties"))
    // The three settings must appear on adjacent lines in this order.
    assertTrue(properties, properties.contains("space.name=ordersSpace\ntopology.partitions=2\ntopology.ha=true"))
    assertTrue(properties, properties.contains("db.driver.artifact=org.hsqldb:hsqldb:2.7.4"))
    val script = target.resolve("demo-start.sh")
    assertTrue(Files.isExecutable(script))
    assertTrue(read(script).contains("Deploying orders-service 1.0: space ordersSpace"))
    // Walks every path under the target and flags it if its path, or for regular files its
    // contents, still holds "{{"; comparing with Nil prints the offending paths on failure.
    val unrendered = Files.walk(target).iterator.asScala
      .filter(p => p.toString.contains("{{") || (Files.isRegularFile(p) && read(p).contains("{{"))).toList
    assertEquals(Nil, unrendered)
  }

  @Test def failsOnUnmappedColumnType(): Unit = {
    // Column type OTHER has no Java type, so generation must fail with the exact message asserted
    // below.
    val table = """{"name":"BLOBS","suggestedPojoClassName":"Blobs","primaryKeys":["ID"],
                  | "columns":[{"name":"ID","suggestedFieldName":"id","type":"OTHER"}]}""".stripMargin
    try {
      ProcessingUnitGenerator.generate(Blueprint, request(table))
      fail("expected the unmapped type to fail generation")
    } catch {
      // Only RuntimeException is caught; the AssertionError thrown by fail is not one, so a
      // generation that succeeds still fails the test.
      case e: RuntimeException => assertEquals("Data type [OTHER] was not mapped to Java type", e.getMessage)
    }
  }

  @Test def zipsGeneratedDir(): Unit = {
    val data = ProcessingUnitGenerator.generate(Blueprint, request(Orders))
    val zipFile = ProcessingUnitGenerator.zipGeneratedDir(data)
    assertEquals(data.getTempDirectory.resolve(Blueprint + ".zip"), zipFile.toPath)
    val zip = new ZipFile(zipFile)
    val names = try zip.entries.asScala.map(_.getName).toSet finally zip.close()
    // Every name is prefixed with the blueprint folder, the empty string giving the root directory
    // entry; directory entries end in a slash, and with only Orders requested the model folder
    // holds just Orders.java.
    val expected = Set("", "README.md", "demo-start.sh", "orders-service-space/", "orders-service-space/space.properties",
      "orders-service-model/", "orders-service-model/src/", "orders-service-model/src/main/",
      "orders-service-model/src/main/java/", "orders-service-model/src/main/java/com/",
      "orders-service-model/src/main/java/com/acme/", "orders-service-model/src/main/java/com/acme/orders/",
      ModelDir + "/", ModelDir + "/Orders.java").map(s => s"$Blueprint/$s")
    assertEquals(expected, names)
  }

  // The scripts here print nothing: deploy lets them write to this JVM's own stdout, Surefire's channel.
  private def script(data: BlueprintDirData, body: String): Unit =
    // Overwrites the generated demo-start.sh, so deploy's outcome depends only on the given body.
    Files.write(data.getTarget.resolve("demo-start.sh"), s"#!/usr/bin/env bash\n$body\n".getBytes(UTF_8))

  @Test def deploysWithScript(): Unit = {
    val data = ProcessingUnitGenerator.generate(Blueprint, request(Orders))
    // The script writes deployed.txt into its working directory; the assertion finds it under
    // bin/db-service of the home, next to the copied project.
    script(data, "echo ran > deployed.txt; exit 0")
    ProcessingUnitGenerator.deploy(data)
    val deployed = home.resolve("bin").resolve(Blueprint)
    assertTrue(Files.exists(deployed.resolve(ModelDir).resolve("Orders.java")))
    assertEquals("ran\n", read(deployed.resolve("deployed.txt")))
  }

  @Test def deployFailsWhenScriptFails(): Unit = {
    val data = ProcessingUnitGenerator.generate(Blueprint, request(Orders))
    // Exit code 3 must surface in the DeployException message.
    script(data, "exit 3")
    try {
      ProcessingUnitGenerator.deploy(data)
      fail("expected DeployException")
    } catch {
      case e: DeployException => assertTrue(e.getMessage, e.getMessage.contains("error code: 3"))
    }
  }
}
