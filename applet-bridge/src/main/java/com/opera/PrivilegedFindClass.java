/*
 * Looks up a class by name inside a privileged action, refusing names whose element class starts
 * with "sun." or with a prefix from the package.access security property; a refused name gives
 * null instead of a Class.
 */
package com.opera;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.Security;
import java.util.StringTokenizer;

/**
 * 
 * Wrapper class for calling Class.forName
 * form within a doPrivileged() call.
 *
 */
class PrivilegedFindClass implements PrivilegedExceptionAction
{
    String className;
    
    PrivilegedFindClass(String className)
    {
	this.className = className;
    }

    public Object run() throws Exception
    {
	String name = elementName(className);
	if (!name.startsWith("sun.") && !isAccessRestricted(name)) {
	    // The original name is passed on, so array types of allowed classes still resolve.
	    return Class.forName(className);
	};
	return null;
    }

    /**
     * Strips array brackets: "[[Ljava.lang.String;" gives "java.lang.String", and "[I" gives "I".
     */
    private static String elementName(String name)
    {
	int i = 0;
	while (i < name.length() && name.charAt(i) == '[') {
	    i++;
	};
	if (i > 0 && name.length() > i + 1 && name.charAt(i) == 'L' && name.endsWith(";")) {
	    return name.substring(i + 1, name.length() - 1);
	};
	return name.substring(i);
    }

    private static boolean isAccessRestricted(String name)
    {
	// read with this class's own rights: the origin's context that the lookup runs in has no right to it
	String list = (String) AccessController.doPrivileged(new PrivilegedAction() {
	    public Object run() {
		return Security.getProperty("package.access");
	    }
	});
	if (list == null) {
	    return false;
	};
	StringTokenizer tok = new StringTokenizer(list, ",");
	while (tok.hasMoreTokens()) {
	    String prefix = tok.nextToken().trim();
	    // Empty entries, such as one left by a trailing comma, are skipped.
	    if (prefix.length() > 0 && name.startsWith(prefix)) {
		return true;
	    };
	};
	return false;
    }
}
