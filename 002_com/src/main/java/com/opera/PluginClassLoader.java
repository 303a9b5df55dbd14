/*
 * Loads applet classes from jar URLs added one by one under a code base and key, and sets the
 * permissions each loaded code source receives. Each loader owns a thread group and an
 * AppContextAdapter, which are created together on first use. grab and release count users. The
 * last release disposes the context, clears both and passes the loader to
 * PluginPanel.cacheClassLoader. getPermissions extends the parent's grants with read and local
 * socket rights for file code sources and read access to two browser properties, and for signed
 * code it may add AllPermission.
 */
package com.opera;

import java.io.File;
import java.io.FilePermission;
import java.net.InetAddress;
import java.net.SocketPermission;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.PrivilegedAction;
import java.util.PropertyPermission;

public class PluginClassLoader extends URLClassLoader {

    /**
     * Checked in getPermissions: if the collection already implies it, signed code is not given
     * AllPermission.
     */
    private static RuntimePermission usePolicyPermission = new RuntimePermission("usePolicy");
    private static PropertyPermission browserReadPerm = new PropertyPermission("browser", "read");
    private static PropertyPermission browserVerReadPerm = new PropertyPermission("browser.version", "read");

    /**
     * getPermissions turns a file code base into a read grant, and getThreadGroup uses its text to
     * name the thread group.
     */
    private URL codeBase;

    URL getCodeBase() {
        return codeBase;
    }

    /**
     * Set at construction and exposed through getKey; nothing in this class reads it.
     */
    String key;

    String getKey() {
        return key;
    }

    /**
     * Set only by getThreadGroup from the creator thread, and cleared by the final release.
     */
    private AppContextAdapter appContext = null;

    public PluginClassLoader(URL base, String key) {
        // Starts with no URLs; jars come later through addJar, with the system class loader as
        // parent.
        super(new URL[0], ClassLoader.getSystemClassLoader());
        this.codeBase = base;
        this.key = key;
    }

    public void addJar(URL url) {
        addURL(url);
    }

    private ThreadGroup threadGroup = null;

    ThreadGroup getThreadGroup() {
        try {
            // A new group is made on the first call, after release has set the field to null, or
            // when the old group was destroyed; otherwise the existing group is returned and no
            // new context is made.
            if (threadGroup == null || threadGroup.isDestroyed()) {
                threadGroup = new ThreadGroup(codeBase + "-threadGroup");
                // Caps the priority of threads in this group at 4, one below Thread.NORM_PRIORITY.
                threadGroup.setMaxPriority(4);
                AppContextCreator creator = new AppContextCreator(threadGroup);
                creator.setContextClassLoader(this);
                // The lock is taken before start, and notify needs the same lock, so the creator
                // cannot notify before this thread waits. wait releases the lock and returns once
                // syncObject is notified; an interrupt also returns and is swallowed. The
                // creator's appContext is read afterwards.
                synchronized (creator.syncObject) {
                    creator.start();
                    try {
                        creator.syncObject.wait();
                    } catch (InterruptedException ex) {
                    }
                    appContext = creator.appContext;
                    creator = null;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
        return threadGroup;
    }

    /**
     * Count of grab calls not yet matched by release; guarded by usageCountSync.
     */
    private int usageCount = 0;
    private Object usageCountSync = new Object();

    protected int getUsageCount() {
        return usageCount;
    }

    protected void grab() {
        synchronized (usageCountSync) {
            usageCount++;
            // Makes sure a live thread group and app context exist for each new user.
            threadGroup = this.getThreadGroup();
        }
    }

    protected void release() {
        synchronized (usageCountSync) {
            // Only the last user tears down: with usageCount 3, release makes it 2; at 1, or
            // already at 0, the context is disposed and all state is reset.
            if (usageCount > 1) {
                usageCount--;
            } else {
                if (appContext != null) {
                    try {
                        appContext.dispose();
                    } catch (IllegalThreadStateException ex) {
                        ex.printStackTrace(System.err);
                    }
                }
                usageCount = 0;
                appContext = null;
                threadGroup = null;
                // After this, a later grab gets a fresh group and context, since threadGroup is
                // now null.
                PluginPanel.cacheClassLoader(this);
            }
        }
    }

    public AppContextAdapter getAppContext() {
        return appContext;
    }

    public PermissionCollection getPermissions(final CodeSource codesource) {
        final PermissionCollection permColl = super.getPermissions(codesource);

        final URL location = codesource.getLocation();
        if (location.getProtocol().equals("file")) {
            // For a jar at /apps/x/game.jar with '/' as separator, lastIndexOf gives 7, so the
            // path becomes /apps/x/- and read is granted on that directory and everything below
            // it.
            String path = location.getFile().replace('/', File.separatorChar);
            if (!path.endsWith(File.separator)) {
                int endIndex = path.lastIndexOf(File.separatorChar);
                if (endIndex != -1) {
                    path = path.substring(0, endIndex + 1) + "-";
                    permColl.add(new FilePermission(path, "read"));
                }
            }

            // Local socket rights are added only for code loaded from file URLs.
            permColl.add(new SocketPermission("localhost", "connect,accept"));
            // The host name lookup runs privileged, so it is checked against this class's
            // protection domain rather than the callers further up the stack.
            AccessController.doPrivileged(new PrivilegedAction() {

                public Object run() {
                    try {
                        String localhost = InetAddress.getLocalHost().getHostName();
                        permColl.add(new SocketPermission(localhost, "connect,accept"));
                    } catch (UnknownHostException uhe) {
                        //This should never happen
                        //but if it does we will not add these rights
                    }
                    return null; // nothing to return
                }
            });

            //Add permission for codebase
            if (codeBase.getProtocol().equals("file")) {
                String codeBasePath = codeBase.getFile().replace('/', File.separatorChar);
                // A directory code base such as /apps/x/ becomes /apps/x/-, covering everything
                // below it; any other path is granted read as it stands.
                if (codeBasePath.endsWith(File.separator)) {
                    codeBasePath += "-";
                }
                permColl.add(new FilePermission(codeBasePath, "read"));
            }

        }

        // Every code source, file-based or not, may read the browser and browser.version
        // properties.
        permColl.add(browserReadPerm);
        permColl.add(browserVerReadPerm);

        // AllPermission is considered only for signed code whose collection does not already imply
        // usePolicy, and it is added only if allPermissionsGranted agrees.
        if (codesource.getCertificates() != null) {
            if (!permColl.implies(usePolicyPermission)) {
                if (allPermissionsGranted(codesource)) {
                    permColl.add(new AllPermission());
                }
            }
        }

        return permColl;
    }

    /**
     * Returns true only when the property is exactly "true" and
     * CertificateHandler.checkCertificates accepts the code source.
     */
    boolean allPermissionsGranted(CodeSource codesource) {
        // An unset property, which PluginContext.init sets from its parameters, counts as false.
        if ("true".equals(System.getProperty("browser.opera.useCertificateHandler"))) {
            return CertificateHandler.checkCertificates(codesource);
        }
        return false;
    }
}
