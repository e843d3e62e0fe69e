package com.vmware.o6jia.context;

import com.vmware.o6jia.context.support.OsgiBundleUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.xml.DefaultNamespaceHandlerResolver;
import org.springframework.beans.factory.xml.DelegatingEntityResolver;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractXmlApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;

/**
 * Spring XML application context of a bundle, built from its META-INF/spring/*.xml files with the
 * bundle's class loader and refreshed on construction. The bundle's BundleContext is the bean
 * "bundleContext".
 */
public class XmlConfigOsgiApplicationContext extends AbstractXmlApplicationContext {

    private final BundleContext _bundleContext;

    private final Resource[] _configResources;

    public XmlConfigOsgiApplicationContext(BundleContext bundleContext, Enumeration<URL> configFiles) {
        _bundleContext = bundleContext;
        List<Resource> resources = new ArrayList<>();
        while (configFiles.hasMoreElements()) {
            resources.add(new UrlResource(configFiles.nextElement()));
        }
        _configResources = resources.toArray(new Resource[0]);
        setDisplayName("Application context of bundle " + bundleContext.getBundle().getSymbolicName());
        setClassLoader(OsgiBundleUtils.getBundleClassLoader(bundleContext.getBundle()));
        refresh();
    }

    @Override
    protected Resource[] getConfigResources() {
        return _configResources;
    }

    /**
     * The bundle's class loader does not see Spring's schemas and namespace handlers, so they are
     * looked up where Spring itself is loaded from.
     */
    @Override
    protected void initBeanDefinitionReader(XmlBeanDefinitionReader reader) {
        ClassLoader springClassLoader = ApplicationContext.class.getClassLoader();
        reader.setEntityResolver(new DelegatingEntityResolver(springClassLoader));
        reader.setNamespaceHandlerResolver(new DefaultNamespaceHandlerResolver(springClassLoader));
    }

    @Override
    protected void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
        beanFactory.registerSingleton("bundleContext", _bundleContext);
    }
}
