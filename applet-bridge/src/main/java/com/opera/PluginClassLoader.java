/*
 * Loads applet classes and resources for one code base, searching added jar URLs first and then
 * files relative to the code base URL, and decides the permissions those classes receive. Callers
 * share a loader through grab and release, which count users and keep a per-loader thread group
 * and app context alive; the last release disposes the context and passes the loader to
 * PluginPanel.cacheClassLoader. Class lookups pass through loadClass, which checks package access,
 * then findClass, which tries the jars and then the code base. The class com.opera.LCInvoke is
 * defined by this loader itself, skipping parent delegation.
 */
package com.opera;

import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketPermission;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.PropertyPermission;

public class PluginClassLoader extends URLClassLoader {

    /**
     * Checked against the permissions collected for signed code; if already implied, the
     * AllPermission check in getPermissions is skipped.
     */
    private static RuntimePermission usePolicyPermission =
        new RuntimePermission("usePolicy");

    /**
     * Granted to every code source that has a location, so applet code can read the browser and
     * browser.version properties.
     */
    private static PropertyPermission browserReadPerm =
        new PropertyPermission("browser", "read");
    private static PropertyPermission browserVerReadPerm =
        new PropertyPermission("browser.version", "read");

    private URL codeBase;
    /**
     * Location-only code source with no certificates, used for every class read straight from the
     * code base in findClass.
     */
    private CodeSource codeSource;

    URL getCodeBase() {return codeBase;} 

    String key;

    String getKey() { return key; }

    private AppContextAdapter appContext = null;

    /**
     * Starts with no jar URLs; jars come later through addJar, while the code base is kept apart
     * and searched only after the jars.
     */
    public PluginClassLoader(URL url, String key) {
        super(new URL[0]);
        codeBase = url;

    	codeSource = new CodeSource(codeBase, (Certificate[]) null);
        this.key = key;
    }

    public void addJar(URL url) {
        addURL(url);
    }

    private ThreadGroup threadGroup = null;

    /**
     * Lazily creates the thread group, and recreates it once destroyed. The calling thread starts
     * an AppContextCreator inside the group with this loader as its context class loader, waits on
     * its syncObject, then takes the app context it produced. Any exception is printed and the
     * current, possibly null, group is returned.
     */
    ThreadGroup getThreadGroup() {
    	try {
            if (threadGroup == null || threadGroup.isDestroyed()) {
                threadGroup = new ThreadGroup(codeBase + "-threadGroup");
                // Caps the priority of threads in the group at 4, below Thread.NORM_PRIORITY of 5.
                threadGroup.setMaxPriority(4);
                AppContextCreator acc = new AppContextCreator(threadGroup);
                //Set context class loader for thread, which will be used
                //to create AppContext
                acc.setContextClassLoader(this);
                // Holding syncObject's monitor from before start until wait releases it means the
                // new thread cannot take that monitor to notify until this thread is waiting; an
                // interrupt ends the wait early.
                synchronized (acc.syncObject) {
                    acc.start();
                    try {
                        acc.syncObject.wait();
                    } catch (InterruptedException ie) {
                    }
                    appContext = acc.appContext;
                    acc = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
        return threadGroup;
    }

    /**
     * Number of current users of this loader; changed only while holding usageCountSync.
     */
    private int usageCount = 0;
    private Object usageCountSync = new Object();

    protected int  getUsageCount() { return usageCount; }
    
    /**
     * Counts one more user and makes sure a live thread group and app context exist, creating them
     * on the first grab or after a release reset them.
     */
    protected void grab() {
        synchronized(usageCountSync){
            usageCount++;
            getThreadGroup();
        }
    }

    /**
     * With two or more users only the count drops. Otherwise, including a count already at 0, the
     * app context is disposed, count, context and group are reset, and the loader goes to
     * PluginPanel.cacheClassLoader, so a later grab builds a fresh group.
     */
    protected void release() {
        synchronized (usageCountSync) {
            if (usageCount > 1) {
                usageCount--;
            } else {
                if (appContext != null) {
                    try {
                        // A thread-state failure while disposing is printed and does not stop the
                        // reset below.
                        appContext.dispose();
                    } catch (IllegalThreadStateException ite) {
                        ite.printStackTrace(System.err);
                    }
                }
                usageCount = 0;
                appContext = null;
                threadGroup = null;
                PluginPanel.cacheClassLoader(this);
            }
        }
    }

    public AppContextAdapter getAppContext() {
        return appContext;
    }

    /**
     * Decodes %XX escapes, two hex digits giving one char, and copies other chars as they are;
     * "/a%20b/-" becomes "/a b/-". Bad hex throws NumberFormatException, and a % within the last
     * two chars makes substring throw.
     */
    private String replaceEscapes(String str)
            throws NumberFormatException {
        StringBuffer decoded = new StringBuffer();
        int i = 0;
        while (i < str.length()) {
            char ch = str.charAt(i);
            if (ch == '%') {
                ch = (char) Integer.parseInt(str.substring(i + 1, i + 3), 16);
                i += 3;
            } else {
                i++;
            }
            decoded.append(ch);
        }
        return decoded.toString();
    }

    /**
     * A null location, used for com.opera.LCInvoke, gets AllPermission outright. Otherwise the
     * URLClassLoader defaults are extended: file URLs get read access and localhost sockets, every
     * located source can read the browser properties, and signed sources may get AllPermission.
     */
    protected PermissionCollection getPermissions(final CodeSource codesource) {
        final URL url = codesource.getLocation();
        if (url == null) {
            PermissionCollection pcollection = new Permissions();
            pcollection.add(new AllPermission());
            return pcollection;
        }
        final PermissionCollection permColl =
            super.getPermissions(codesource);

        String protoc = url.getProtocol();

        // For a jar at /home/u/app/lib/a.jar this grants read on /home/u/app/lib/-, the directory
        // and everything below it; a URL already ending in a separator gets no extra grant here.
        if (protoc.equals("file")) {
            String str = url.getFile().replace('/', File.separatorChar);
            if (!str.endsWith(File.separator)) {
                int i = str.lastIndexOf(File.separatorChar);
                if (i != -1) {
                    str = str.substring(0, i + 1) + "-";
                    permColl.add(new FilePermission(
                                replaceEscapes(str), "read"));
                }
            }
            permColl.add(new SocketPermission(
                        "localhost", "connect,accept"));

            // Resolving the local host name runs privileged so the caller's rights do not limit
            // it; if the name cannot be resolved the grant is skipped.
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    try {
                        String localhost =
                            InetAddress.getLocalHost().getHostName();
                        permColl.add(new SocketPermission(
                                    localhost, "connect,accept"));
                    } catch (UnknownHostException e) {
                    }
                    return null;
                }
            });

            // A file code base such as /home/u/app/ becomes a recursive read grant on
            // /home/u/app/-; one not ending in a separator grants read on that single path.
            if (codeBase.getProtocol().equals("file")) {
                String str2 =
                    codeBase.getFile().replace('/', File.separatorChar);
                if (str2.endsWith(File.separator)) {
                    str2 += "-";
                }
                str2 = replaceEscapes(str2);
                permColl.add(new FilePermission(str2, "read"));
            }
        }

        permColl.add(browserReadPerm);
        permColl.add(browserVerReadPerm);

        if ((codesource.getCertificates() != null)
                && !permColl.implies(usePolicyPermission)) {
            if (allPermissionsGranted(codesource)) {
                permColl.add(new AllPermission());
            }
        }
        return permColl;
    }

    /**
     * False unless the system property browser.opera.useCertificateHandler is exactly "true", in
     * which case CertificateHandler.checkCertificates decides.
     */
    boolean allPermissionsGranted(CodeSource codesource) {
        return "true".equals(System.getProperty("browser.opera.useCertificateHandler")) ? 
                CertificateHandler.checkCertificates(codesource, 0) : false;
    }

   /**
    *  Find a resource in the added jars, falling back to the codeBase.
    *
    *  @param  name  The name of the resource to look for.
    *  @return URL of the resource or null if not found.
    */
    public URL findResource(String name) {
        // Looked up in the added jars first; only on a miss is the name resolved against codeBase
        // and probed over the connection.
        URL resource = super.findResource(name);
        if (resource == null) {
            try {
                // Try to get from server
                resource = new URL(codeBase, name);
                if (!resourceExists(resource)) {
                    resource = null;
                }
            } catch (Exception e) {
                // A malformed URL or a failed probe reports the resource as absent instead of
                // throwing.
                resource = null;
            }
        }
        return resource;
    }

    /**
     * For HTTP, 200 and any other code below 400, such as a 3xx redirect, count as present; for
     * other protocols, opening the input stream must succeed. Any exception gives false.
     */
    private boolean resourceExists(URL url) {
        try {
            java.net.URLConnection urlConn = url.openConnection();
            if (urlConn instanceof java.net.HttpURLConnection) {
                int responseCode =
                    ((java.net.HttpURLConnection) urlConn).getResponseCode();
                if (responseCode == java.net.HttpURLConnection.HTTP_OK) { // Success
                    return true;
                }
                return responseCode < java.net.HttpURLConnection.HTTP_BAD_REQUEST;
            } else {
                urlConn.getInputStream().close();
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public Enumeration findResources(String resName) throws IOException {

        if (resName != null) {
            // Names containing META-INF/services/javax.sound get an empty enumeration without
            // touching the jars or the code base.
            if (resName.indexOf("META-INF/services/javax.sound") != -1) {
                // No sound service providers are reported
                return new Enumeration() {
                    public boolean hasMoreElements() {
                        return false;
                    }
                    public Object nextElement() {
                        throw new NoSuchElementException();
                    }
                };
            }
        }

        // Probed once per call, before the enumeration is built, not once per element.
        URL url = new URL(codeBase, resName);
        if (!resourceExists(url)) {
            url = null;
        }
        final URL resourceUrl = url;
        final Enumeration parentResources = super.findResources(resName);

        // Yields the resources the parent URLClassLoader search found, then the code base URL if
        // it exists; done turns true as soon as the parent results run out, so that URL is
        // returned at most once.
        return new Enumeration() {
            private boolean done = false;

            public Object nextElement() {
                if (!done) {
                    if (parentResources.hasMoreElements()) {
                        return parentResources.nextElement();
                    } else {
                        done = true;
                        if (resourceUrl != null) {
                            return resourceUrl;
                        }
                    }
                }
                throw new NoSuchElementException();
            }

            public boolean hasMoreElements() {
                return !done &&
                        (parentResources.hasMoreElements() ||
                         (resourceUrl != null));
            }
        };
    }

    public Class findClass(final String name)
            throws ClassNotFoundException {

        // The bytes are defined with a null-location code source, which makes getPermissions grant
        // this class AllPermission.
        if (name.equals("com.opera.LCInvoke")) {
            // this class is defined by this loader itself
            URL internalClassResource = getResource(
                    name.replace('.', '/').concat(".class"));
            if (internalClassResource != null) {
                try {
                    // read whole and closed, whatever the length the connection reports
                    byte data[] = readClassFile(internalClassResource);
                    // defined with a null code source
                    return defineClass(name, data, 0, data.length,
                            new CodeSource(null, (Certificate[]) null));
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
            throw new ClassNotFoundException(name);
        }

    	// Other classes come from the added jars first, then from the class file under codeBase;
    	// a.b.C is read from codeBase/a/b/C.class.
    	try {
            // Search the added jars first:
            return super.findClass(name);
        } catch (ClassNotFoundException cnfe) {
            // Then load the class file from the codebase.
            // First get the name of the file...
            final String subpath = name.replace('.', '/').concat(".class");
            try {
                // Reading runs privileged so the fetch uses this loader's own rights, not those of
                // the code that triggered loading; an IOException arrives wrapped in
                // PrivilegedActionException and becomes the cause of ClassNotFoundException.
                byte[] classBytes = (byte[]) AccessController
                        .doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws IOException {
                        return readClassFile(new URL(codeBase, subpath));
                    }
                });

                if (classBytes == null) {
                    throw new ClassNotFoundException(name);
                }
                return defineClass(name, classBytes, 0, classBytes.length,
                        codeSource);
            } catch (PrivilegedActionException e) {
                throw new ClassNotFoundException(name, e.getException());
            }
        }
    }

    /**
     * Reads the whole body into an exactly sized array. HTTP codes of 400 or more throw
     * IOException. With a known length it reads exactly that many bytes and throws if the stream
     * ends early; the stream is closed in every case.
     */
    private byte[] readClassFile(URL url) throws IOException {
        URLConnection c = url.openConnection();
        if (c instanceof java.net.HttpURLConnection) {
            int r = ((java.net.HttpURLConnection) c).getResponseCode();
            if (r >= java.net.HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException("HTTP Connection failed.");
            }
        }
        int n = c.getContentLength();

        InputStream in = c.getInputStream();

        byte[] b;
        try {
            if (n != -1) {
                b = new byte[n];
                while (n > 0) {
                    int k = in.read(b, b.length-n, n);
                    if (k == -1)
                        throw new IOException("Unexpected EOF");
                    n -= k;
                }
            } else {
                // Unknown length: the buffer doubles whenever full. For 1500 bytes, reads fill
                // 1024, it grows to 2048, the next 476 make total 1500, end of stream stops the
                // loop and the array is trimmed to 1500.
                b = new byte[1024];
                int total = 0;
                for (;;) {
                    int k = in.read(b, total, b.length-total);
                    if (k == -1)
                        break;
                    total += k;
                    if (total >= b.length) {
                        byte[] nb = new byte[total * 2];
                        System.arraycopy(b, 0, nb, 0, total);
                        b = nb;
                    }
                }
                if (total != b.length) {
                    byte[] nb = new byte[total];
                    System.arraycopy(b, 0, nb, 0, total);
                    b = nb;
                }
            }
        } finally {
            in.close();
        }
        return b;
    }

    protected synchronized Class loadClass(String name, boolean resolve)
            throws ClassNotFoundException {
        // check package access for the (array element) class name
        String pkg = name.replace('/', '.');
        if (pkg.startsWith("[")) {
            int b = pkg.lastIndexOf('[');
            if (b != -1 && ((b+2) < pkg.length())) {
                pkg = pkg.substring(b + 2);
            }
        }
        int i = pkg.lastIndexOf('.');
        if (i != -1) {
            System.getSecurityManager().checkPackageAccess(pkg.substring(0, i));
        }
        // Sent straight to findClass so this loader, not a parent, defines the class.
        if (name.equals("com.opera.LCInvoke")) {
            return findClass(name);
        }

        return super.loadClass(name, resolve);
    }

    /**
     * Reports the added jar URLs with codeBase appended as the last entry, one more element than
     * the jars added.
     */
    public URL[] getURLs() {
        URL[] superUrl = super.getURLs();
        URL[] url = new URL[superUrl.length + 1];

        System.arraycopy(superUrl, 0, url, 0, superUrl.length);
        url[url.length - 1] = codeBase;
        return url;            
    }
} // PluginClassLoader
