import netscape.javascript.JSObject;
import netscape.plugin.Plugin;

/** Test plugin object: the browser runs its methods on the calling thread. */
public class Helper extends Plugin {
	public String ask(JSObject window) throws Exception {
		// The thread's name is returned so the test can see which thread ran this call.
		return window.call("answer", null) + " on " + Thread.currentThread().getName();
	}
}
