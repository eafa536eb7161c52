import javax.servlet.ServletContext

import com.mileren.manager.rest.api._

/**
 * This is rest-ui's ScalatraBootstrap, which is the Scala equivalent for a web.xml. During the initialization process
 * of this web application, this bootstrap code is executed in order to configure and mount the application's Scalatra
 * servlets.
 *
 * @see [[org.scalatra.LifeCycle]]
 */
class ScalatraBootstrap extends AbstractScalatraBootstrap {
  override def init(context: ServletContext) {
    // This runs first so the security manager and the base servlets exist. If it throws, nothing
    // below is mounted.
    super.init(context)

    try {
      // define servlet locations
      context.mount(new ContainersApi, getBase + "/containers")
      context.mount(new DashboardApi, getBase + "/dashboard")
      context.mount(new DbApi, getBase + "/db")
      context.mount(new DownloadServicesDumpApi, getBase + "/downloadServicesDump")
      context.mount(new HealthstatusApi, getBase + "/healthstatus")
      context.mount(new HeapReportApi, getBase + "/heapReport")
      context.mount(new HostsApi, getBase + "/hosts")
      context.mount(new InfoApi, getBase + "/info")
      context.mount(new PusApi, getBase + "/pus")
      context.mount(new RequestsApi, getBase + "/requests")
      context.mount(new ServicesApi, getBase + "/services")
      context.mount(new SpacesApi, getBase + "/spaces")
      context.mount(new SparkApi, getBase + "/spark")

    } catch {
      // A failing constructor stops the remaining mounts, and those already made stay in place.
      case e: Throwable => e.printStackTrace()
    }

  }
}
