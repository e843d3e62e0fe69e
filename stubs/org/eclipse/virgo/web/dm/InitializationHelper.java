// Stand-in: not the real code (which no registry serves); see README.md, "Stand-ins (stubs/)".
package org.eclipse.virgo.web.dm;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.BundleWiring;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.DefaultResourceLoader;

/**
 * Stand-in for the web server's context initializer (part of the server, not served): gives a web
 * application context of a plugin bundle that bundle's classes, then Spring's own classes, XML
 * schemas and namespace handlers, and the bundle's BundleContext as the bean "bundleContext".
 */
public class InitializationHelper implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    private final BundleContext _bundleContext;

    public InitializationHelper(BundleContext bundleContext) {
        _bundleContext = bundleContext;
    }

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        final ClassLoader springClassLoader = ApplicationContextInitializer.class.getClassLoader();
        ClassLoader bundleClassLoader = _bundleContext.getBundle().adapt(BundleWiring.class).getClassLoader();
        if (applicationContext instanceof DefaultResourceLoader) {
            ((DefaultResourceLoader) applicationContext).setClassLoader(new ClassLoader(bundleClassLoader) {
                @Override
                protected Class<?> findClass(String name) throws ClassNotFoundException {
                    return springClassLoader.loadClass(name);
                }

                @Override
                protected URL findResource(String name) {
                    return springClassLoader.getResource(name);
                }

                @Override
                protected Enumeration<URL> findResources(String name) throws IOException {
                    return springClassLoader.getResources(name);
                }
            });
        }
        // A servlet that is initialized again refreshes its context again, with this initializer
        applicationContext.addBeanFactoryPostProcessor(beanFactory -> {
            if (!beanFactory.containsSingleton("bundleContext")) {
                beanFactory.registerSingleton("bundleContext", _bundleContext);
            }
        });
    }
}
