// Stand-in: not the real code (which no registry serves); see README.md, "Stand-ins (stubs/)".
package com.vmware.vise.util;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the vendor's XML parser source (not served by any registry): the JDK's factory.
 */
public enum DocumentBuilderFactorySource {
    INSTANCE;

    public DocumentBuilderFactory createDocumentBuilderFactory() {
        return DocumentBuilderFactory.newInstance();
    }
}
