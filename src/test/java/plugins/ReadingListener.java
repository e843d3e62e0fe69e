package plugins;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/** A plugin's second listener: publishes the attribute that the first one shared. */
public class ReadingListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent event) {
        System.setProperty("plugins.listener", String.valueOf(event.getServletContext().getAttribute("shared")));
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
    }
}
