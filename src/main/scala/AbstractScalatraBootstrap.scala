/*
 * Sets up the web application's servlet container. Construction builds the shared admin, the
 * request and resource managers and the services as implicit values, along with the custom-actions
 * registry and the database configuration. init then starts the embedded HSQL server when one
 * exists and creates the security manager. It also sets the Atmosphere and CORS init parameters,
 * scans the classpath for custom actions, and mounts a static servlet under getBase and a UI
 * servlet at the root. destroy closes the admin, the HSQL server and the security manager.
 * Extensions call super.init and then mount further servlets under getBase.
 */
import javax.servlet.ServletContext
import javax.sql.DataSource

import com.mileren.internal.utils.Singletons
import com.mileren.manager.rest._
import com.mileren.manager.rest.api.{StaticServlet, UIServlet}
import com.mileren.manager.rest.requests.RequestManager
import com.mileren.manager.rest.requests.simple.SimpleRequestManager
import com.mileren.manager.rest.resources.ResourceManager
import com.mileren.manager.rest.resources.simple.SimpleResourceManager
import com.mileren.manager.rest.security.RestSecurityManager
import com.mileren.manager.rest.service._
import com.mileren.manager.rest.util.RestAdmin
import com.mileren.newwebui.db.DbConfig
import com.mileren.start.SystemLocations
import grizzled.slf4j.Logger
import org.atmosphere.container.Jetty9AsyncSupportWithWebSocket
import org.openspaces.admin.internal.admin.DefaultAdmin
import org.scalatra.LifeCycle

import scala.util.{Failure, Success}

/**
  * This is the abstract base for rest-ui's Scalatra bootstrap code, which is used to initialize various Scalatra
  * servlets. This class initializes and injects the required services, which are passed onto the concrete implementing
  * servlets during their respective initialization (which is defined by extensions of this class).
  */
abstract class AbstractScalatraBootstrap extends LifeCycle {
  val logger = Logger(getClass)
  /**
   * Integer.getInteger falls back to the default when the system property is absent or not an
   * integer. These limits must stay declared above requestManager, because vals initialize in
   * declaration order and initRequestManager reads them.
   */
  val DEFAULT_MAX_PENDING_REQUESTS = Integer.getInteger("com.gs.manager.rest.max-running-requests", 1000)
  val DEFAULT_MAX_COMPLETED_REQUESTS = Integer.getInteger("com.gs.manager.rest.max-completed-requests", 100000)

  /**
   * The admin and managers are built here, during construction, before any of the services below
   * are created.
   */
  implicit val admin = initAdmin
  implicit val requestManager = initRequestManager
  implicit val resourceManager = initResourceManager
  implicit val hostService = new HostService
  implicit val deploymentsService = new DeploymentsService
  implicit val infoService = new InfoService
  implicit val requestService = new RequestService
  implicit val sparkService = new SparkService
  implicit val dbService = new DbService

  val customActions = new CustomActionsManager

  val dbConfig = new DbConfig
  val hsqlServerBean = dbConfig.getHsqlServerBean
  val dataSource: DataSource = dbConfig.getDataSource

  override def init(context: ServletContext) {
    // A null bean means no embedded HSQL server is configured, so there is nothing to start or
    // close.
    if (hsqlServerBean != null) {
      hsqlServerBean.start()
    }

    // create the security manager
    RestSecurityManager.init() match {
      // A failure is logged and rethrown so init aborts. Some means a security manager was
      // created, and None means security is off.
      case Failure(throwable) =>
        logger.error("Failed to create security manager", throwable)
        throw throwable
      case Success(Some(securityManager)) =>
        logger.info(s"Security manager has been created successfully")
      case Success(None) =>
        logger.info(s"Running in non-secured mode")
    }

    try {
      val scanner: CustomActionReflectionScanner = new CustomActionReflectionScanner(customActions, admin)

      // atmosphere framework configuration
      context.setInitParameter("org.atmosphere.cpr.asyncSupport", classOf[Jetty9AsyncSupportWithWebSocket].getName)
      context.setInitParameter("org.atmosphere.cpr.AtmosphereFramework.analytics", "false")
      context.setInitParameter("org.atmosphere.cpr.AtmosphereInterceptor.disableDefaults", "true")
      context.setInitParameter("org.scalatra.cors.enable","false")

      // scan classpath for custom actions
      scanner.scanClasspath()

      // define servlet locations
      context.mount(new StaticServlet(customActions, resourceManager), getBase + "/*")
      context.mount(new UIServlet(dataSource), "/*")

    } catch {
      // Errors here are printed and rethrown, so init fails and the application does not start.
      case e: Throwable =>
        e.printStackTrace()
        throw e
    }

  }

  def getBase(): String = "/restui"

  override def destroy(context: ServletContext) {
    admin.close()
    if (hsqlServerBean != null)
      hsqlServerBean.close()

    RestSecurityManager.close()
  }

  def initRequestManager: RequestManager = SimpleRequestManager(DEFAULT_MAX_PENDING_REQUESTS, DEFAULT_MAX_COMPLETED_REQUESTS)

  def initResourceManager: ResourceManager = new SimpleResourceManager(
    SystemLocations.singleton().work("RESTresources").toFile, SystemLocations.singleton().work("sparkRESTApplications").toFile)

  /**
   * The admin is shared across bootstraps under SHARED_ADMIN_KEY. When putIfAbsent hands back
   * newAdmin, this call stored it, so it is begun. Otherwise an admin was already stored and the
   * unused newAdmin is closed.
   */
  private def initAdmin: DefaultAdmin = {
    val SHARED_ADMIN_KEY: String = "xap.rest.admin"
    val newAdmin: DefaultAdmin = new RestAdmin
    val theAdmin: DefaultAdmin = Singletons.putIfAbsent(SHARED_ADMIN_KEY, newAdmin).asInstanceOf[DefaultAdmin]
    if (theAdmin == newAdmin) {
      logger.debug("Initializing new Admin (restui)")
      theAdmin.begin
    } else {
      logger.debug("Using existing Admin (restui)")
      newAdmin.close
    }
    theAdmin
  }
}
