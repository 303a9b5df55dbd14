/*
 * A protection domain with no code source whose permission checks consult only the collection
 * passed to its constructor, not the installed policy or any class loader.
 */
package com.opera;

import java.security.Permission;
import java.security.PermissionCollection;
import java.security.ProtectionDomain;

/**
 *  An ProtectionDomain for Javascript reflection calls
 */
class LiveConnectProtectionDomain extends java.security.ProtectionDomain {

    PermissionCollection permColl = null;

    LiveConnectProtectionDomain(PermissionCollection perms) {
        super(null, null);
        permColl = perms;
    }

    public boolean implies(Permission permission) {
      return permColl.implies(permission);
    }

}
