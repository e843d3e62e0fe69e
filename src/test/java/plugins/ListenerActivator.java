/*
 * Registers two InstallArtifactLifecycleListener services built as dynamic proxies, the throwing
 * one first. The first throws on every call; the second prints "heard", the method name and the
 * artifact's name:version. The test uses these lines to show that a failing listener does not keep
 * the later one from hearing.
 */
package plugins;

import java.lang.reflect.Proxy;

import org.eclipse.virgo.kernel.install.artifact.InstallArtifact;
import org.eclipse.virgo.kernel.install.artifact.InstallArtifactLifecycleListener;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * A plugin's activator that registers two lifecycle listeners: one that throws on every call, then
 * one that prints what it hears.
 */
public class ListenerActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(InstallArtifactLifecycleListener.class, listener(true), null);
        context.registerService(InstallArtifactLifecycleListener.class, listener(false), null);
    }

    private static InstallArtifactLifecycleListener listener(boolean throwing) {
        return (InstallArtifactLifecycleListener) Proxy.newProxyInstance(ListenerActivator.class.getClassLoader(),
                new Class<?>[] {InstallArtifactLifecycleListener.class}, (proxy, method, args) -> {
                    if (throwing) {
                        throw new IllegalStateException("a failing listener");
                    }
                    // The first argument is taken as the artifact; when a second one comes, as
                    // with onStartFailed, its cause is printed, for example "cause
                    // java.lang.ClassNotFoundException: plugins.Missing".
                    InstallArtifact artifact = (InstallArtifact) args[0];
                    System.err.println("heard " + method.getName() + " " + artifact.getName() + ":" + artifact.getVersion()
                            + (args.length > 1 ? " cause " + ((Throwable) args[1]).getCause() : ""));
                    // Null suits the listener's methods, which return nothing.
                    return null;
                });
    }

    @Override
    public void stop(BundleContext context) {
    }
}
