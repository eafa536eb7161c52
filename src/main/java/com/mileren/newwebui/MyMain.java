/*
 * Launches a development Jetty server that serves a prebuilt web archive at the root path and the
 * static assets directory under /assets/. Both locations are resolved relative to the projectDir
 * system property. The dev-mode flag is turned on and the webui flag is turned off first. Both
 * paths are then checked, and both contexts are registered in one handler collection. Finally the
 * server is started, its connectors are printed, and the thread blocks until the server stops.
 */
package com.mileren.newwebui;

import com.mileren.newwebui.utils.Constants;

import java.io.File;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.webapp.WebAppContext;

public class MyMain {
    /**
     * If projectDir is unset, the concatenation yields a path starting with "null/", so the
     * existence check below fails with a clear message.
     */
    private static final String WEB_PATH = System.getProperty("projectDir")+"/xap-extensions/xap-admin-rest/restui/gs-ops-manager/src/main/webapp/assets/";

    private static final String WAR_PATH = System.getProperty("projectDir")+"/xap-extensions/xap-admin-rest/restui/gs-ops-manager/target/ui.war";


    public static void main(String[] args) throws Exception
    {
        // These are set before any context is created or started, so code that reads them during
        // startup sees these values.
        System.setProperty(Constants.SYSTEM_PROPERTY_DEV_MODE, Boolean.TRUE.toString());
        System.setProperty("com.gs.newwebui.enabled", Boolean.FALSE.toString());

        final String contextPath = "/";

        // make sure assets and war path exists
        final File webDir = new File(WEB_PATH);
        if (!webDir.exists())
        {
            throw new Exception("WEB_PATH directory (" + WEB_PATH + ") does not exist");
        }

        final File warPath = new File(WAR_PATH);
        if (!warPath.exists())
        {
            throw new Exception("WAR_PATH file (" + WAR_PATH + ") does not exist");
        }

        // Integer.getInteger falls back to 8091 when the property is unset or is not a valid
        // integer.
        final int port = Integer.getInteger(Constants.SYSTEM_PROPERTY_DEV_MODE_SERVER_PORT, 8091);
        System.out.println("Port [" + port + "] will be used by Jetty server");

        final Server server = new Server(port);

        final ContextHandlerCollection contexts = new ContextHandlerCollection();

        final WebAppContext webAppContext = new WebAppContext();
        webAppContext.setContextPath(contextPath);
        webAppContext.setWar(WAR_PATH);

        final ResourceHandler resourceHandler = new ResourceHandler();
        final ContextHandler context = new ContextHandler();
        context.setContextPath("/assets/");
        context.setResourceBase(WEB_PATH);
        context.setHandler(resourceHandler);

        // Requests are routed by context path: /assets/... goes to the resource directory and
        // everything else goes to the war at /.
        contexts.addHandler(context);
        contexts.addHandler(webAppContext);

        try
        {
            server.setHandler(contexts);
            server.start();

            final Connector[] connectors = server.getConnectors();
            for (Connector c : connectors)
            {
                System.out.println("connector: " + c.getName() + ", protocols " + c.getProtocols() + ", transport " + c.getTransport());
            }

            // join blocks the main thread until the server stops. Any failure in start or join is
            // printed, and finally always destroys the server.
            server.join();
        } catch (Throwable t)
        {
            t.printStackTrace();
        } finally
        {
            server.destroy();
        }
    }
}
