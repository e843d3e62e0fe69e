// Stand-in: not the real code (which no registry serves); see README.md, "Stand-ins (stubs/)".
package org.eclipse.virgo.web.dm;

import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Stand-in for the web server's DispatcherServlet context class (part of the server, not served):
 * an XML web application context that reads /WEB-INF/SERVLET-NAME-servlet.xml of the bundle
 * through the servlet context; InitializationHelper gives it the bundle's classes.
 */
public class ServerOsgiBundleXmlWebApplicationContext extends XmlWebApplicationContext {
}
