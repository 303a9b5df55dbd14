/*
 * Stand-in for the viewer of the Mac's Java embedding, in which the browser built for the Mac embeds
 * each applet: a container that holds its panel (the public field that com.opera.MacUtil reads) and
 * is the applet's own applet context. showStatus and showDocument print what the browser shows; its
 * other methods serve the one applet it holds.
 */
package com.apple.mrj.JavaEmbedding;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Toolkit;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import sun.applet.AppletPanel;

public class JE_AppletViewer extends Panel implements AppletContext {
	public final AppletPanel panel;
	private final PrintStream out;
	private final Map<String, InputStream> streams = new HashMap<>();

	/** A viewer for the applet of the page that the parameters name; out is where the browser shows things. */
	public JE_AppletViewer(URL documentBase, Map<String, String> parameters, PrintStream out)
			throws MalformedURLException {
		super(new BorderLayout());
		this.out = out;
		panel = new AppletPanel(documentBase, parameters, this);
		add(panel);
	}

	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return name.equalsIgnoreCase(panel.getParameter("name")) ? panel.getApplet() : null;
	}

	public Enumeration<Applet> getApplets() {
		Applet applet = panel.getApplet();
		return Collections.enumeration(applet == null ? Collections.emptyList() : Collections.singletonList(applet));
	}

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target) {
		out.println("document: " + url + " " + target);
	}

	public void showStatus(String status) {
		out.println("status: " + status);
	}

	public void setStream(String key, InputStream stream) {
		streams.put(key, stream);
	}

	public InputStream getStream(String key) {
		return streams.get(key);
	}

	public Iterator<String> getStreamKeys() {
		return streams.keySet().iterator();
	}
}
