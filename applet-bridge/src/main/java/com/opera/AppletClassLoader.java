package com.opera;

import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketPermission;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.PropertyPermission;

/**
 * One loader serves every panel with the same code base and archive key. Sharing is counted
 * through grab and release, and a loader that is no longer used goes to AppletPanel's cache.
 */
public class AppletClassLoader extends URLClassLoader {
	private static RuntimePermission usePolicyPermission = new RuntimePermission("usePolicy");
	private static PropertyPermission browserReadPerm = new PropertyPermission("browser", "read");
	private static PropertyPermission browserVerReadPerm = new PropertyPermission("browser.version", "read");

	private URL codeBase;
	private CodeSource codeSource;
	private String key;

	URL getCodeBase() {
		return codeBase;
	}

	String getKey() {
		return key;
	}

	private AppContextAdapter appContext = null;

	public AppletClassLoader(URL codeBase, String key) {
		// Starts with no URLs. Jars come in through addJar, and the code base itself is searched
		// separately by findClass and findResource.
		super(new URL[0]);
		this.codeBase = codeBase;
		codeSource = new CodeSource(codeBase, (Certificate []) null);
		this.key = key;
	}

	public void addJar(URL jar) {
		addURL(jar);
	}

	private ThreadGroup threadGroup = null;

	ThreadGroup getThreadGroup() {
		try {
			// A new group, with a new AppContext, is made when none exists or the old one was
			// destroyed. release clears the field, so the next grab builds both again.
			if (threadGroup == null || threadGroup.isDestroyed()) {
				threadGroup = new ThreadGroup(codeBase + "-threadGroup");
				// Applet threads run below Thread.NORM_PRIORITY, which is 5.
				threadGroup.setMaxPriority(4);
				AppContextCreator appContextCreator = new AppContextCreator(threadGroup);
				appContextCreator.setContextClassLoader(this);
				// start is called while holding syncObject, so a notify from the creator on that
				// object cannot happen before the wait begins.
				synchronized (appContextCreator.syncObject) {
					appContextCreator.start();
					try {
						appContextCreator.syncObject.wait();
					} catch (InterruptedException ie) {}
					appContext = appContextCreator.appContext;
					appContextCreator = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		return threadGroup;
	}

	private int usageCount = 0;
	private Object usageCountSync = new Object();

	protected int getUsageCount() {
		return usageCount;
	}

	/**
	 * Also makes sure the thread group exists.
	 */
	protected void grab() {
		synchronized (usageCountSync) {
			usageCount++;
			// prevent disposing of the threadGroup after deleting a document.
			getThreadGroup();
		}
	}

	/**
	 * A count of 1 or less takes the final branch. It disposes the AppContext, drops the group and
	 * hands this loader to the cache of unused loaders.
	 */
	protected void release() {
		synchronized (usageCountSync) {
			if (usageCount > 1) {
				usageCount--;
			} else {
				if (appContext != null) {
					try {
						appContext.dispose();
					} catch (IllegalThreadStateException e) {
						e.printStackTrace(System.err);
					}
				}
				usageCount = 0;

				appContext = null;
				threadGroup = null;
				AppletPanel.cacheClassLoader(this);
			}
		}
	}

	public AppContextAdapter getAppContext() {
		return appContext;
	}

	/**
	 * Each "%" must be followed by two hex digits, e.g. "a%20b" gives "a b". A bad digit throws
	 * NumberFormatException, and a "%" too near the end throws StringIndexOutOfBoundsException.
	 */
	private String replaceEscapes(String s) throws NumberFormatException {

		//
		// Client may escape illegal characters
		//

		StringBuffer buf = new StringBuffer();
		int i = 0, len = s.length();
		while (i < len) {
			char c = s.charAt(i);
			if (c == '%') {
				c = (char) Integer.parseInt(s.substring(i + 1, i + 3), 16);
				i += 3;
			} else {
				i += 1;
			}
			buf.append(c);
		}
		return buf.toString();

	}

	//
	// Override the URLClassLoader.getPermissions() method so that
	// read permission to classpath, the browser, and the
	// browser.version system properties are included for applet
	// class loaders.
	//

	protected PermissionCollection getPermissions(CodeSource codesource) {
		//
		// Code without a location gets all permissions.
		//
		URL url = codesource.getLocation();
		if (url == null) {
			PermissionCollection perms = new Permissions();
			perms.add(new AllPermission());
			return (perms);
		}

		final PermissionCollection permColl = super.getPermissions(codesource);

		String path;
		int endIndex;

		if (url.getProtocol().equals("file")) {
			//
			// Grant read to father directory
			//
			path = url.getFile().replace('/', File.separatorChar);
			// A location that already ends in a separator gets no directory grant here.
			if (!path.endsWith(File.separator)) {
				endIndex = path.lastIndexOf(File.separatorChar);
				if (endIndex != -1) {
					// A trailing "-" grants the directory and everything below it, e.g.
					// "/x/y/A.class" gives "/x/y/-".
					path = path.substring(0, endIndex + 1) + "-";
					path = replaceEscapes(path);
					Permission p = new FilePermission(path,
								"read");
					permColl.add(p);
				}
			}

			//
			// Grant access to localhost.
			//	
			permColl.add(new SocketPermission("localhost", "connect,accept"));
						    
			//
			// Grant access to the local host by its name.
			//
			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					try {
						// The lookup runs privileged, so it does not depend on the applet's
						// rights. If the name cannot be resolved, that grant is skipped.
						String host = (InetAddress.getLocalHost()).getHostName();
						permColl.add(new SocketPermission(host, "connect,accept"));
					} catch (UnknownHostException uhe) { }
					return null;
				}
			});
										 
			//
			// Grant read permission based on the codebase URL.
			//
			URL cbUrl = this.codeBase;
			if (cbUrl.getProtocol().equals("file")) {
				path = this.codeBase.getFile().replace('/', File.separatorChar);
				// A directory code base is granted recursively; any other file code base grants
				// read on that one path.
				if (path.endsWith(File.separator))
					path += "-";

				path = replaceEscapes(path);

				Permission p = new FilePermission(path, "read");
				permColl.add(p);
			}
		}

		//
		// Grant this applet access to the "browser" and
		// "browser.version" system properties
		//
		permColl.add(browserReadPerm);
		permColl.add(browserVerReadPerm);

		//
		// Grant all permissions if the code is signed and the
		// certificate handler accepts it
		//
		if ((codesource.getCertificates() != null)
			&& !permColl.implies(usePolicyPermission)
			&& allPermissionsGranted(codesource))
			permColl.add(new AllPermission());

		return permColl;
	}

	private boolean allPermissionsGranted(CodeSource codeSource) {

		//
		// Ask the certificate handler only if it is enabled.
		//
		if ("true".equals(System.getProperty("browser.opera.useCertificateHandler")))
			return CertificateHandler.checkCertificates(codeSource, AppletContextManager.getDocumentPtrFromClassLoader(this));
		else
			return false;
	}

	//
	// Overrides URLClassLoader.findResource
	//
	public URL findResource(String name) {
		// Falls back to the code base. The URL is returned only if resourceExists confirms it,
		// which opens a connection.
		URL url = super.findResource(name);
		if (url == null) {
			try {
				url = new URL(codeBase, name);
				if (!resourceExists(url)) {
					url = null;
				}
			} catch (Exception e) {
				url = null;
			}
		}
		return url;
	}

	/**
	 * Opens a connection to the specified URL to determine whether
	 * a resource exists on the server or not.
	 */
	private boolean resourceExists(URL url) {
		// Non-HTTP URLs exist if their stream opens. For HTTP, 200 means yes, 400 and above means
		// no, and other codes, such as redirects, count as existing. Any exception means no.
		try {
			URLConnection c = url.openConnection();

			/** Non-HTTP URLs */
			if (!(c instanceof HttpURLConnection)) {
				c.getInputStream().close();
				return true;
			}

			HttpURLConnection huc = (HttpURLConnection) c;
			int code = huc.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				return true;
			}
			if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
				return false;
			}
		} catch (Exception ex) {
			return false;
		}

		/** No determination - assume exists. */
		return true;
	}

	//
	// Overrides URLClassLoader.findResources
	//
	public Enumeration findResources(final String name) throws IOException {
		// Lookups of sound engine service providers get an empty
		// Enumeration without any searching.
		if (name != null && name.indexOf("META-INF/services/javax.sound") != -1) {
			return new Enumeration() {
				public boolean hasMoreElements() {
					return false;
				}

				public Object nextElement() {
					throw new NoSuchElementException();
				}
			};
		}

		//
		// Append the resource from the code base, if it exists.
		//
		final URL url = new URL(codeBase, name);
		// Existence is checked once, when the enumeration is created.
		final URL resourceUrl = resourceExists(url) ? url : null;
		final Enumeration e = super.findResources(name);

		// Yields the jar results first, then the code base URL once at the end.
		return new Enumeration() {
			private boolean done;

			public Object nextElement() {
				if (!done) {
					if (e.hasMoreElements()) {
						return e.nextElement();
					}
					done = true;
					if (resourceUrl != null) {
						return resourceUrl;
					}
				}
				throw new NoSuchElementException();
			}

			public boolean hasMoreElements() {
				return (!done && (e.hasMoreElements() || resourceUrl != null));
			}
		};

	}

	/**
	 * Override of findClass (applet version).
	 * 
	 * @param name
	 *            Name of desired class.
	 * @exception ClassNotFoundException
	 *                If the class cannot be loaded.
	 */
	public Class findClass(final String name) throws ClassNotFoundException {
		// First check the URLClassLoader, then
		// check codebase
		
		if (name.equals("com.opera.LCInvoke")) {
			// Not delegated to the parent. It is defined with a CodeSource that has no location,
			// which getPermissions maps to AllPermission.
			URL lcInvokeURL = getResource(name.replace('.', '/').concat(".class"));
			if (lcInvokeURL != null) {
				try {					
					// read the class file ourselves, whole and closed,
					// as we are required to define the class all by ourselves
					byte[] b = readClassFile(lcInvokeURL);
					
					return defineClass(name, b, 0, b.length, new CodeSource(null, (Certificate []) null));
				} catch (IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}
			throw new ClassNotFoundException(name);
		}
		
		try {
			// Jars come first; a miss there falls through to the code base.
			return super.findClass(name);
		} catch (ClassNotFoundException e) {}

		try {
			// read the class from host
			final String newName = name.replace('.', '/').concat(".class");
			// Runs privileged, so the connection is checked against this loader's protection
			// domain and not against the applet code on the stack.
			byte[] bytes = (byte[]) AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws IOException {
					return readClassFile(new URL(codeBase, newName));
				}
			});
			if (bytes != null)
				return defineClass(name, bytes, 0, bytes.length, codeSource);
			throw new ClassNotFoundException(name);
		} catch (PrivilegedActionException e) {
			// Reports the underlying IOException as the cause.
			throw new ClassNotFoundException(name, e.getException());
		}
	}

	private byte [] readClassFile(URL url) throws IOException {
		URLConnection urlc = url.openConnection();
		HttpURLConnection huc = null;
		if (urlc instanceof HttpURLConnection) {
			huc = (HttpURLConnection) urlc;
			// HTTP status 400 and above is treated as a missing class.
			if (huc.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST)
				throw new IOException("HTTP Connection failed.");
		}

		// -1 means the server gave no length, and the growing buffer below is used.
		int bytesLeft = urlc.getContentLength();

		// Load the class data from the connection.
		InputStream in = urlc.getInputStream();
		try {
			byte [] b;
			if (bytesLeft != -1) {
				b = new byte[bytesLeft];
				while (bytesLeft > 0) {
					// Reads exactly the announced length; an early end of stream throws.
					int read = in.read(b, b.length - bytesLeft, bytesLeft);
					if (read == -1)
						throw new IOException("Unexpected EOF");
					bytesLeft -= read;
				}
			} else {
				// Starts at 1024 bytes and doubles when full, e.g. 1024 then 2048.
				b = new byte[1024];
				int read, offset = 0;

				while ((read = in.read(b, offset, b.length - offset)) != -1) {
					offset += read;
					// Growing as soon as the buffer is full keeps the next read from being asked
					// for 0 bytes, which would return 0 and never reach -1.
					if (offset >= b.length) {
						byte [] tmp = new byte[offset * 2];
						System.arraycopy(b, 0, tmp, 0, offset);
						b = tmp;
					}
				}

				// Trimmed so that b.length equals the bytes read, since callers pass b.length to
				// defineClass.
				if (offset != b.length) {
					byte [] tmp = new byte[offset];
					System.arraycopy(b, 0, tmp, 0, offset);
					b = tmp;
				}
			}
			return b;
		} finally {
			in.close();
			urlc = null;
			huc = null;
		}
	}
	/**
	 * Override of loadClass (applet specific version).
	 * 
	 * @param name
	 *            Name of class to load.
	 * @param resolve
	 *            Resolve class data.
	 * @exception ClassNotFoundException
	 *                If unable to load specified class.
	 */
	protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
		String cname = name.replace('/', '.');
		
		//
		// Array class names such as "[Lpackage.Car;" are checked by their element class.
		if (cname.startsWith("[")) {
			// For "[[Lpkg.Car;" the last '[' is at 1, and skipping "[L" leaves "pkg.Car;", whose
			// package is "pkg". A primitive array such as "[I" is left as it is and has no package
			// to check.
			int n = cname.lastIndexOf('[');
			if (n != -1 && n + 2 < cname.length())
				cname = cname.substring(n + 2);
		}

		int n = cname.lastIndexOf('.');
		// Assumes a security manager is installed.
		if (n != -1)
			System.getSecurityManager().checkPackageAccess(cname.substring(0, n));
		
		// Always goes to findClass, bypassing parent delegation.
		if (name.equals("com.opera.LCInvoke")) {
			return findClass(name);
		} else {
			return super.loadClass(name, resolve);	
		}
	}

	/**
	 * Returns an array of URL for this class loader, including the superclass
	 * loader.
	 */
	public URL[] getURLs() {
		// The code base comes last. AppletPanel checks these URLs when suppressing external code.
		URL[] superUrls = super.getURLs();
		URL[] result = new URL[superUrls.length + 1];
		System.arraycopy(superUrls, 0, result, 0, superUrls.length);
		result[result.length - 1] = codeBase;
		return result;
	}
}
