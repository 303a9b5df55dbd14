import java.applet.Applet;

/** Test applet: reads a system property that the sandbox refuses. */
public class Home extends Applet {
	public void start() {
		try {
			// A refusal by the sandbox is shown as status here rather than thrown.
			showStatus("home " + System.getProperty("user.home"));
		} catch (SecurityException e) {
			showStatus("refused " + e);
		}
	}
}
