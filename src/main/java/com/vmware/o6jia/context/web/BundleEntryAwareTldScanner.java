/*
 * Replaces Jasper's class-path jar scan for tag library descriptors with a search of a bundle.
 * When the servlet context's class loader is a BundleReference, each .tld entry found anywhere in
 * that bundle is handed to the inherited parseTld; any other loader gets the ordinary jar scan.
 * The servlet context kept at construction is the only state, read again on each scanJars call.
 */
package com.vmware.o6jia.context.web;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jasper.servlet.TldScanner;
import org.apache.tomcat.util.descriptor.tld.TldResourcePath;
import org.osgi.framework.BundleReference;
import org.xml.sax.SAXException;

/**
 * TLD scanner that, in place of the class-path jars, reads the tag library descriptors held in the
 * web bundle whose class loader the servlet context carries.
 */
class BundleEntryAwareTldScanner extends TldScanner {

    private static final Log _logger = LogFactory.getLog(BundleEntryAwareTldScanner.class);

    private final ServletContext _context;

    BundleEntryAwareTldScanner(ServletContext context, boolean namespaceAware, boolean validate, boolean blockExternal) {
        super(context, namespaceAware, validate, blockExternal);
        _context = context;
    }

    @Override
    public void scanJars() {
        // Any other loader, null included, fails the instanceof test and falls back to the
        // standard scan.
        ClassLoader classLoader = _context.getClassLoader();
        if (!(classLoader instanceof BundleReference)) {
            super.scanJars();
            return;
        }
        // findEntries searches recursively from the bundle root and returns null when nothing
        // matches, which the loop condition allows for.
        Enumeration<URL> tlds = ((BundleReference) classLoader).getBundle().findEntries("/", "*.tld", true);
        while (tlds != null && tlds.hasMoreElements()) {
            URL tld = tlds.nextElement();
            try {
                // The entry URL also serves as its path; a descriptor that cannot be read or
                // parsed is logged and skipped, so the remaining ones still load.
                parseTld(new TldResourcePath(tld, tld.getPath()));
            } catch (IOException | SAXException e) {
                _logger.warn("Cannot parse tag library descriptor " + tld, e);
            }
        }
    }
}
