/*
 * STAND-IN for an Iceberg REST catalog service: Iceberg's own REST catalog server
 * (RESTCatalogServlet from the iceberg-core test artifact) on Jetty, over a HADOOP catalog
 * in a local warehouse folder.
 *
 * Usage: RestCatalogStandIn PORT WAREHOUSE_DIR; runs until killed. Tables made in that warehouse
 * with a HADOOP catalog are served at http://localhost:PORT.
 */
package standin;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.iceberg.CatalogUtil;
import org.apache.iceberg.rest.RESTCatalogAdapter;
import org.apache.iceberg.rest.RESTCatalogServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Serves Iceberg's REST catalog servlet from its test artifact on Jetty, answering every path from
 * a HADOOP catalog over the given warehouse; port gives the bound port.
 */
public class RestCatalogStandIn {
    public static Server start(int port, String warehouse) throws Exception {
        RESTCatalogAdapter adapter = new RESTCatalogAdapter(CatalogUtil.buildIcebergCatalog("rest_backend",
                Map.of("type", "hadoop", "warehouse", warehouse), new Configuration()));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        context.addServlet(new ServletHolder(new RESTCatalogServlet(adapter)), "/*");
        Server server = new Server(port);
        server.setHandler(context);
        server.start();
        return server;
    }

    public static int port(Server server) {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        Server server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Iceberg REST catalog ready at http://localhost:" + port(server));
        server.join();
    }
}
