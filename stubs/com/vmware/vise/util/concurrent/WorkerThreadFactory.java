// Stand-in: not the real code (which no registry serves); see README.md, "Stand-ins (stubs/)".
package com.vmware.vise.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the vendor's thread factory (not served by any registry): daemon threads named
 * after the given prefix and a running number.
 */
public class WorkerThreadFactory implements ThreadFactory {

    private final String _namePrefix;
    private final AtomicInteger _threadNumber = new AtomicInteger(1);

    public WorkerThreadFactory(String namePrefix) {
        _namePrefix = namePrefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, _namePrefix + "-" + _threadNumber.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    }
}
