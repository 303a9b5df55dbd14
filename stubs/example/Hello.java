/*
 * The example applet of the README: run by the browser stand-in from example/index.html.
 */
import java.applet.Applet;
import java.awt.Graphics;

public class Hello extends Applet {
	public void start() {
		showStatus("Hello, " + getParameter("name") + "! I am " + getWidth() + "x" + getHeight() + ".");
	}

	public void paint(Graphics g) {
		g.drawString("Hello, " + getParameter("name") + "!", 10, 20);
	}
}
