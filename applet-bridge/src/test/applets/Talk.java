/*
 * Writes a member and slot 0 of the page's window and stores a Java StringBuilder there. It
 * defines join by eval and calls it with "x" and 2, giving "x-2". An evaluated object literal is
 * then compared with the fetched member kept and shown.
 */
import java.applet.Applet;
import netscape.javascript.JSObject;

/** Test applet: uses the page's window through JSObject and shows what it got. */
public class Talk extends Applet {
	public void start() {
		try {
			JSObject window = JSObject.getWindow(this);
			window.setMember("written", "by the applet");
			window.setSlot(0, "slot");
			window.setMember("text", new StringBuilder("abc"));
			window.eval("function join(a, b) { return a + '-' + b; }");
			Object joined = window.call("join", new Object[] { "x", new Integer(2) });
			JSObject made = (JSObject) window.eval("var kept = { name: 'made' }; kept");
			// Two wrappers of one script object compare equal; the window itself does not.
			boolean same = made.equals(window.getMember("kept")) && !made.equals(window);
			showStatus(joined + " " + made.getMember("name") + " " + same + " " + made + " " + window.getSlot(0));
		} catch (Exception e) {
			showStatus("failed " + e);
		}
	}
}
