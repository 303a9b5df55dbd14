import java.applet.Applet;

/** Test applet whose init fails. */
public class Crash extends Applet {
	public void init() {
		// Checks how the host handles an exception thrown from init.
		throw new IllegalStateException("crash in init");
	}
}
