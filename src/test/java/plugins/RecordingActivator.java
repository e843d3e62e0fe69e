/*
 * On start, prints the bundle's symbolic name and registers an EventHandler for the topic
 * o6jia/platform/DEPLOYED that prints the name and each event's topic. stop does nothing; the
 * framework unregisters the handler with the bundle's other services.
 */
package plugins;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/** A plugin's activator that prints when its bundle starts and when it hears the platform event. */
public class RecordingActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        String name = context.getBundle().getSymbolicName();
        System.err.println("plugin started: " + name);
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put(EventConstants.EVENT_TOPIC, "o6jia/platform/DEPLOYED");
        context.registerService(EventHandler.class,
                event -> System.err.println("plugin " + name + " heard: " + event.getTopic()), properties);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
