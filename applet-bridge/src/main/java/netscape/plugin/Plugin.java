/*
 * Holds package-visible peer and window fields; isActive is true exactly when the peer is nonzero.
 */
package netscape.plugin;

import netscape.javascript.JSObject;

public class Plugin {

  public Plugin() {}

  public void init() {}

  public void destroy() {}

  public int getPeer() { return peer; }

  public JSObject getWindow() { return window; }

  public boolean isActive() {
    if(peer == 0)
      return false;
    return true;
  }

  int peer;

  JSObject window;
}
