/*
 * Reports each life-cycle step as a status or console line, counts inits in a static field and
 * reports resizes through a component listener. With the "services" parameter, start also finds
 * the applet named alpha and counts the context's applets. It then opens next.html in a new window
 * and loads dot.png from the code base, waiting until the image is complete.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.net.URL;
import java.util.Enumeration;

/** Test applet: shows its life cycle, and with the "services" parameter what its context gives it. */
public class Probe extends Applet {
	/**
	 * Static, so the count stays with the loaded class: a page served again by the same class
	 * loader sees the next number, and a fresh loader starts at 1.
	 */
	static int inits;

	public void init() {
		inits++;
		showStatus("init " + inits + " " + getParameter("greeting") + " " + getWidth() + "x" + getHeight());
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				showStatus("resized " + getWidth() + "x" + getHeight());
			}
		});
	}

	public void start() {
		showStatus("start");
		if (getParameter("services") == null)
			return;
		try {
			AppletContext context = getAppletContext();
			Applet other = null;
			// Polls up to 100 times at 50 ms, about 5 seconds, since the other applet may not be
			// registered yet; the page names it "alpha".
			for (int i = 0; i < 100 && other == null; i++, Thread.sleep(50))
				other = context.getApplet("ALPHA");
			int count = 0;
			for (Enumeration e = context.getApplets(); e.hasMoreElements(); e.nextElement())
				count++;
			showStatus("applet alpha " + (other instanceof Probe && other != this) + " applets " + count);
			context.showDocument(new URL(getDocumentBase(), "next.html"), "_blank");
			Image image = getImage(getCodeBase(), "dot.png");
			MediaTracker tracker = new MediaTracker(this);
			tracker.addImage(image, 0);
			// Blocks until the image has loaded, so the size shown is the real one, 2x3 for the
			// test image.
			tracker.waitForAll();
			showStatus("image " + image.getWidth(null) + "x" + image.getHeight(null));
		} catch (Exception e) {
			showStatus("failed " + e);
		}
	}

	public void stop() {
		System.out.println("Probe stopped");
	}

	public void destroy() {
		System.out.println("Probe destroyed");
	}
}
