/*
 * Exercises /restui/db/metadata of the shared test webapp against an HSQLDB file database that the
 * companion object creates once in a temporary folder. The object also compiles, on first use, a
 * jar whose driver class can be loaded from nowhere else. The tests compare the returned table
 * metadata, the status and body for a wrong password, an unreachable database and an unknown
 * driver class, and the three ways of supplying the driver jar: a file path, a named resource
 * under work/RESTresources, or Maven coordinates in a repository.
 */
package com.mileren.manager.rest.api

import java.net.URLEncoder
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, Paths}
import java.sql.DriverManager
import java.util.jar.{JarEntry, JarOutputStream}
import javax.tools.ToolProvider

import com.mileren.manager.rest.TestWebapp
import com.mileren.manager.rest.TestWebapp.{Response, get}
import com.mileren.manager.rest.model.{DbConnectivityData, DbTableColumnInfo, DbTableIndexInfo, DbTableInfo}
import org.hsqldb.jdbc.JDBCDriver
import org.json4s.DefaultFormats
import org.junit.Assert._
import org.junit.{AfterClass, Test}

/**
 * The tables of a password protected HSQLDB file database, read through /restui/db/metadata. Its
 * URL holds slashes and colons, so it is sent URL-encoded as the path segment.
 */
object DbApiTest {
  val folder: Path = Files.createTempDirectory("db-api")
  /**
   * The first connection to this file URL creates the database files under folder, with the base
   * name shop.
   */
  val dbUrl: String = "jdbc:hsqldb:file:" + folder.resolve("shop")

  private val connection = {
    // A new HSQLDB database takes the opening user and password as its admin account, so later
    // connections with another password are refused.
    val connection = DriverManager.getConnection(dbUrl, "sa", "secret")
    val statement = connection.createStatement()
    // The primary key makes HSQLDB create an index of its own besides ITEM_IDX.
    statement.execute("CREATE TABLE ORDER_LINE (ORDER_ID INT PRIMARY KEY, ITEM_NAME VARCHAR(40), UNIT_PRICE DECIMAL(10, 2))")
    statement.execute("CREATE INDEX ITEM_IDX ON ORDER_LINE (ITEM_NAME)")
    // Quoted names keep their case, while the unquoted CREATED_AT stays upper case; with no key or
    // index, indexes and primaryKeys come back as None.
    statement.execute("""CREATE TABLE "shopNote" ("noteText" VARCHAR(100), CREATED_AT TIMESTAMP)""")
    // Kept open for the class's lifetime so shutdown can send SHUTDOWN through it.
    connection
  }

  /**
   * A jar holding the driver class jaronly.Driver, which is on no class path, so it can only be
   * loaded from this jar; it is HSQLDB's driver under another name.
   */
  lazy val jarOnlyDriver: Path = {
    val source = Files.createDirectories(folder.resolve("src/jaronly")).resolve("Driver.java")
    Files.write(source, "package jaronly; public class Driver extends org.hsqldb.jdbc.JDBCDriver {}".getBytes(UTF_8))
    // Finds HSQLDB's jar through the code source of its driver class, so the subclass can be
    // compiled against it.
    val hsqldbJar = Paths.get(classOf[JDBCDriver].getProtectionDomain.getCodeSource.getLocation.toURI)
    val classes = Files.createDirectories(folder.resolve("classes"))
    // Null streams make the compiler use the standard ones, and 0 means it compiled;
    // getSystemJavaCompiler needs a JDK at test time.
    assertEquals(0, ToolProvider.getSystemJavaCompiler.run(null, null, null,
      "-cp", hsqldbJar.toString, "-d", classes.toString, source.toString))
    val jar = folder.resolve("jaronly-driver.jar")
    val out = new JarOutputStream(Files.newOutputStream(jar))
    try {
      // Only the class file goes in, under its package path.
      out.putNextEntry(new JarEntry("jaronly/Driver.class"))
      Files.copy(classes.resolve("jaronly/Driver.class"), out)
    } finally out.close()
    jar
  }

  @AfterClass def shutdown(): Unit = connection.createStatement().execute("SHUTDOWN")
}

class DbApiTest {
  import DbApiTest._

  private implicit val formats = DefaultFormats

  /**
   * Encodes the slashes and colons of the DB URL so it stays one path segment, and the query
   * values too.
   */
  private def encode(value: String): String = URLEncoder.encode(value, UTF_8)

  private def metadata(driverClassName: String, url: String, query: (String, String)*): Response =
    // Driver class and encoded URL form path segments, the pairs form the query; with no pairs the
    // path ends in a bare "?".
    get(s"/restui/db/metadata/$driverClassName/${encode(url)}?" + query.map { case (k, v) => k + "=" + encode(v) }.mkString("&"))

  private def tableNames(response: Response): List[String] = {
    assertEquals(response.body, 200, response.status)
    response.json.extract[DbConnectivityData].tables.map(_.name)
  }

  private val credentials = Seq("user" -> "sa", "password" -> "secret")

  @Test def metadataOfTheTables(): Unit = {
    val response = metadata("org.hsqldb.jdbc.JDBCDriver", dbUrl, credentials: _*)
    assertEquals(response.body, 200, response.status)
    val data = response.json.extract[DbConnectivityData]
    // HSQLDB names the primary key's index itself.
    val tables = data.tables.map(table => table.copy(indexes = table.indexes.map(_.map(index =>
      if (index.name.startsWith("SYS_")) index.copy(name = "SYS_...") else index))))
    // ORDER_LINE gives pojo name OrderLine and UNIT_PRICE field unitPrice, shopNote gives
    // ShopNote, noteText stays as is; the table has both the SYS_ index on ORDER_ID and ITEM_IDX.
    assertEquals(DbConnectivityData(isLocalManager = true, List(
      DbTableInfo("ORDER_LINE", "OrderLine", Some("PUBLIC"), Some("PUBLIC"), "TABLE",
        List(DbTableColumnInfo("ORDER_ID", "orderId", "INTEGER"), DbTableColumnInfo("ITEM_NAME", "itemName", "VARCHAR"),
          DbTableColumnInfo("UNIT_PRICE", "unitPrice", "DECIMAL")),
        Some(List(DbTableIndexInfo("SYS_...", List("ORDER_ID")), DbTableIndexInfo("ITEM_IDX", List("ITEM_NAME")))),
        Some(List("ORDER_ID"))),
      DbTableInfo("shopNote", "ShopNote", Some("PUBLIC"), Some("PUBLIC"), "TABLE",
        List(DbTableColumnInfo("noteText", "noteText", "VARCHAR"), DbTableColumnInfo("CREATED_AT", "createdAt", "TIMESTAMP")),
        None, None))),
      data.copy(tables = tables))
  }

  @Test def rejectedConnectionsAreReported(): Unit = {
    def answer(response: Response) = (response.status, response.body)

    // A wrong password answers 401, nothing listening on port 1 answers 500 database-connection,
    // an unknown driver class answers 500 connection-error.
    assertEquals((401, "username-password-error"), answer(metadata("org.hsqldb.jdbc.JDBCDriver", dbUrl, "user" -> "sa", "password" -> "wrong")))
    assertEquals((500, "database-connection"), answer(metadata("org.hsqldb.jdbc.JDBCDriver", "jdbc:hsqldb:hsql://localhost:1/none")))
    assertEquals((500, "connection-error"), answer(metadata("org.example.NoDriver", dbUrl, credentials: _*)))
  }

  @Test def driverFromAJarAResourceOrAMavenRepository(): Unit = {
    val tables = List("ORDER_LINE", "shopNote")
    // Appends the jar path pair to the credentials and passes all of them as the query pairs.
    assertEquals(tables, tableNames(metadata("jaronly.Driver", dbUrl, credentials :+ ("driverJarFilePath" -> jarOnlyDriver.toString): _*)))

    // The resource is looked up by file name under the home's work/RESTresources and deleted in
    // finally, whatever the assertion gives.
    val resource = Files.createDirectories(TestWebapp.home.resolve("work/RESTresources")).resolve("jaronly-driver.jar")
    Files.copy(jarOnlyDriver, resource)
    try assertEquals(tables, tableNames(metadata("jaronly.Driver", dbUrl, credentials :+ ("resourceName" -> "jaronly-driver.jar"): _*)))
    finally Files.delete(resource)

    val repository = folder.resolve("repository")
    // Laid out as group path, artifact, version and artifact-version.jar, so
    // org.example:jaronly-driver:1.0 names this file; the repository is given as a file URI and
    // the property restored afterwards.
    Files.copy(jarOnlyDriver, Files.createDirectories(repository.resolve("org/example/jaronly-driver/1.0")).resolve("jaronly-driver-1.0.jar"))
    val previous = System.getProperty("com.gs.maven.repository.location")
    System.setProperty("com.gs.maven.repository.location", repository.toUri.toString)
    try assertEquals(tables, tableNames(metadata("jaronly.Driver", dbUrl,
      credentials ++ Seq("mavenGroupId" -> "org.example", "mavenArtifactId" -> "jaronly-driver", "mavenVersion" -> "1.0"): _*)))
    finally if (previous == null) System.clearProperty("com.gs.maven.repository.location")
    else System.setProperty("com.gs.maven.repository.location", previous)
  }

  @Test def aDriverResourceThatCannotBeFoundIsNamed(): Unit = {
    def answer(resourceName: String) = {
      val response = metadata("jaronly.Driver", dbUrl, credentials :+ ("resourceName" -> resourceName): _*)
      (response.status, response.body)
    }

    // A missing jar is named in the error, while a name with ".." gets an invalid resource name
    // message instead.
    assertEquals((500, "Could not find driver jar file nothing.jar"), answer("nothing.jar"))
    assertEquals((500, "Invalid resource name [../nothing.jar]"), answer("../nothing.jar"))
  }
}
