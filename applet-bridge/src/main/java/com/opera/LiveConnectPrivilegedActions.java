package com.opera;

import java.io.FilePermission;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketPermission;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;

import netscape.plugin.Plugin;

/**
* Contains static methods used by Javascript LiveConnect without throwing
* AccessControllerExceptions
*/
class LiveConnectPrivilegedActions {

  // ----------------------------------------------------------------------
  //            package methods
  // ----------------------------------------------------------------------

  /**
   * Creates a new object with a specific origin
   * (as used by javascript LiveConnect) and context (as used by javascript
   * LiveConnect to create a class in the right thread group).
   * @param constructor The class and constructor (will run in some classes thread group)
   * @param args A list of arguments to pass to the constructor
   * @param origin The Java object's origin (from the javascript engine)
   * @param docPtr A pointer to DOM document for this Java/js object pair
   * @exception Exception The constructor threw an exception
   */
  static Object newObject(Constructor constructor,
              Object[] args,
              String origin,
              int docPtr)
           throws Exception {

    // The origin is checked before the constructor runs. A mismatch throws
    // OriginNotAllowedException and nothing is created.
    originCheck(origin, constructor.getDeclaringClass());
    return doPrivileged(new PrivilegedNewObject(constructor, args), origin, docPtr, false);
  }

  /**
   * Invokes a method on a Java object with a specific
   * origin (as used by javascript LiveConnect).
   * @param object The object whose public method will be called.
   * @param method The public method that will be invoked.
   * @param parameters The parameters to call the method with
   * @param origin The Java object's origin (from the javascript engine)
   * @param docPtr A pointer to DOM document for this Java/js object pair
   * @exception Exception The called method threw an exception
   */
  static Object invoke(Object object,
             Method method,
             Object parameters[],
             String origin,
             int docPtr)
           throws Exception {

    originCheck(origin, method.getDeclaringClass());
    boolean runDirectly = false;
    if (object != null) {
      // Calls on a Plugin run on the current thread rather than on a new thread in the loader's
      // thread group.
      runDirectly = object instanceof Plugin;
    }
    return doPrivileged(new PrivilegedInvoke(object, method, parameters), origin, docPtr, runDirectly);
  }

  /**
   * Gets a field from a Java object with a
   * specific origin (as used by javascript LiveConnect).
   * @param field public field: the field to get
   * @param object the object to get field from
   * @param origin The Java object's origin (from the javascript engine)
   * @param docPtr A pointer to DOM document for this Java/js object pair
   * @exception Exception The field access threw an exception
   */
  static Object getField(Field field,
             Object object,
             String origin,
             int docPtr)
           throws Exception {

    originCheck(origin, field.getDeclaringClass());
    return doPrivileged(new PrivilegedGetField(field, object), origin, docPtr, false);
  }

  /**
   * Sets a Java object field with a specific
   * origin (as used by javascript LiveConnect).
   * @param field public field: the field to set
   * @param object the object to set field on
   * @param value the value to set the field to
   * @param origin The Java object's origin (from the javascript engine)
   * @param docPtr A pointer to DOM document for this Java/js object pair
   * @exception Exception The field access threw an exception
   */
  static void setField(Field field, Object object, Object value,
             String origin, int docPtr)
           throws Exception {

    originCheck(origin, field.getDeclaringClass());
    doPrivileged(new PrivilegedSetField(field, object, value), origin, docPtr, false);
  }

  /**
   * Finds a class with a specific origin (as used by javascript LiveConnect).
   * @param name name of class, including packages.
   * @param origin The Java object's origin (from the javascript engine).
   * @param docPtr A pointer to the document for this Java/js object pair.
   * @exception Exception The class lookup threw an exception.
   */
  static Class findClass(String name,
               String origin,
               int docPtr)
           throws Exception {

    return (Class) doPrivileged(new PrivilegedFindClass(name), origin, docPtr, false);
  }

  // ----------------------------------------------------------------------
  //            private methods
  // ----------------------------------------------------------------------

  /**
   * Checks that the caller is from the same origin as the originating javascript
   * @param origin The Java object's origin (from the javascript engine)
   * @param clazz The clazz to check with to ensure if it is from the SystemClassLoader
   */
  private static void originCheck(String origin, Class clazz)
                            throws OriginNotAllowedException {

    // Classes with no code source, or loaded by the system class loader, are reachable from any
    // origin. For all other classes, a null origin leaves caller null and the check fails.
    CodeSource calleeCS = clazz.getProtectionDomain().getCodeSource();
    if (calleeCS == null || clazz.getClassLoader() == ClassLoader.getSystemClassLoader()) {
      return;
    }
    URL callee = calleeCS.getLocation();

    URL caller = null;
    if (origin != null) {
      try {
        caller = new URL(origin);
      } catch(MalformedURLException e) {
        e.printStackTrace();
        throw new OriginNotAllowedException
                ("LiveConnect origin check failed for JavaScript trying to access Java object, malformed caller origin=" + origin + ", callee=" + callee);
      }
    }

    // if its the same caller/callee, skip out; hosts are compared by name, as a name that
    // resolves to the same address is another origin
    if ((callee != null) && (caller != null)) {
      if (callee.getProtocol().equalsIgnoreCase(caller.getProtocol()) &&
            callee.getHost().equalsIgnoreCase(caller.getHost()) &&
           (callee.getPort() == caller.getPort())
          ) {
        return;
      }
    }
    
    throw new OriginNotAllowedException
            ("LiveConnect origin check failed for JavaScript trying to access Java object, caller=" + caller + ", callee=" + callee);
  }

  /**
   * Gets a ProtectionDomain for the given origin, possibly with special
   * permissions if it is for the local machine
   * @param origin The Java object's origin (from the javascript engine)
   */
  private static ProtectionDomain getProtectionDomain(String origin) {
  // Here a malformed origin is ignored. url stays null, giving a CodeSource with no location and
  // none of the extra permissions below.
  URL url = null;
  if (origin != null) {
    try {
      url = new URL(origin);
    } catch(MalformedURLException e) {
    }
  }

  // permissions the policy grants to code from the origin
  PermissionCollection permColl =
    Policy.getPolicy().getPermissions(new CodeSource(url, (Certificate[]) null));

  // add FilePermission and SocketPermission if the origin is
// in the file system
  if (url != null) {
    // Origins in the local file system get read access to all files and socket access to
    // localhost.
    if (url.getProtocol().equals("file")) {
      // add FilePermission
      permColl.add(new FilePermission("<<ALL FILES>>","read"));
      permColl.add(new SocketPermission("localhost", "connect,accept"));

      // add SocketPermission for local hostname
      AccessController.doPrivileged(
        new PrivilegedAction() {
        public Object run() {
          try {
            String hostName =
            InetAddress.getLocalHost().getHostName();
            permColl.add(new SocketPermission(hostName,
                                             "connect,accept"));
          } catch (UnknownHostException e) {}
          return null;
        }
      } );
    } else {
      // add connect permission to the origin host
      String hostName = url.getHost();
      if (hostName == null) {
       hostName = "localhost";
      }
      permColl.add(new SocketPermission(hostName, "connect,accept"));
    }
  }

  // This domain carries exactly the policy grants plus the additions above.
  return new LiveConnectProtectionDomain(permColl);
  }

  private static AccessControlContext createAccessControllerContext(String origin)
    throws Exception {
    // With this as the only domain, actions run under the context get no more than the origin's
    // permissions.
    ProtectionDomain[] domains = new ProtectionDomain[1];
    domains[0] = getProtectionDomain(origin);
    return new AccessControlContext(domains);
  }

  /**
   * Runs action through a PrivilegedThread with the origin's access control context
   * @param action The action to run.
   * @param origin The Java object's origin (from the javascript engine)
   * @param docPtr A pointer to DOM document for this Java/js object pair
   * @param runDirectly If set to true, run the action in the current thread
   *                    instead of a new thread in the class loader's
   *                    thread group. Used when a method is run against a plugin.
   * @exception Exception The action threw an exception
   */
  private static Object doPrivileged(PrivilegedExceptionAction action,
             String origin,
             int docPtr,
             boolean runDirectly) throws Exception {

    Object result = null;

  PrivilegedThread pt = null;
    try {
      // A null or malformed origin throws MalformedURLException here, before any thread is
      // started.
      URL url = new URL(origin);
      AppletContext context = AppletContextManager.getContext(docPtr);
      AppletClassLoader acl = context.getLCClassLoader(url);

      pt = new PrivilegedThread(action, createAccessControllerContext(origin));

      // The thread belongs to the applet loader's group and uses it as context loader, so classes
      // and threads the action creates belong to that applet. join() makes the call synchronous.
      if (!runDirectly) {
        Thread t = new Thread(acl.getThreadGroup(), pt);
        t.setContextClassLoader(acl);

        t.start();
        t.join();
      } else {  // was performed on a plugin
        pt.run();
      }

    } catch (Exception e) {
      e.printStackTrace(System.err);
      // a malformed origin, a missing context or an interrupted join gives the caller its error
      throw e;
    }

    // PrivilegedThread holds either the action's result or the exception it threw. The exception
    // is rethrown here on the caller's thread.
    if (pt.isException()) {
      throw (Exception) pt.getResult();
    } else {
      return pt.getResult();
    }
  }
}
