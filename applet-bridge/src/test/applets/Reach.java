/*
 * Public field and methods that page script calls. Each pick overload returns its parameter type's
 * name, so a caller sees which one was chosen. The two mix overloads differ only in argument
 * order, fail throws with the given text, and plugin hands out a Helper.
 */
import java.applet.Applet;
import netscape.javascript.JSObject;

/** Test applet: fields and methods that page script reaches through MethodResolver. */
public class Reach extends Applet {
	public int count = 1;

	/** Calls back into the page's script. */
	public String greet(String who) throws Exception {
		// For "ab" the page's twice function gives "abab".
		return (String) JSObject.getWindow(this).call("twice", new Object[] { who });
	}

	public String pick(int value) {
		return "int";
	}

	public String pick(String value) {
		return "String";
	}

	public String pick(boolean value) {
		return "boolean";
	}

	public String pick(JSObject value) {
		return "JSObject";
	}

	public String pick(Object value) {
		return "Object";
	}

	public String pick(CharSequence value) {
		return "CharSequence";
	}

	public void mix(int first, String second) {
	}

	public void mix(String first, int second) {
	}

	public void fail(String why) {
		throw new IllegalStateException(why);
	}

	public Helper plugin() {
		return new Helper();
	}
}
