/*
 * Stand-in for the applet panel of the Mac's Java embedding, with the members that com.opera.MacUtil
 * looks up (APPLET_ERROR, isActive) and that the browser stand-in and its bridge call. When it is shown
 * it loads the applet's class from the codebase on a thread of its own, is the applet's stub (the
 * page's attributes and parameters, the viewer's applet context), runs init and start, and keeps the
 * status that the bridge answers MacUtil.getPanelStatus with.
 */
package sun.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Panel;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

public class AppletPanel extends Panel implements AppletStub, Runnable {
	/** The status of a panel whose applet's class could not be loaded, or whose init or start threw. */
	public static final int APPLET_ERROR = 2;
	private static final int LOADING = 0, ACTIVE = 1;

	private final URL documentBase, codeBase;
	private final Map<String, String> parameters;
	private final AppletContext context;
	private volatile int status = LOADING;
	private Thread thread;
	private Applet applet;

	/** A panel for the applet that the parameters (attributes and params, keys in lower case) name. */
	public AppletPanel(URL documentBase, Map<String, String> parameters, AppletContext context)
			throws MalformedURLException {
		super(new BorderLayout());
		String base = parameters.getOrDefault("codebase", ".");
		this.documentBase = documentBase;
		this.codeBase = new URL(documentBase, base.endsWith("/") ? base : base + "/");
		this.parameters = parameters;
		this.context = context;
	}

	public void addNotify() {
		super.addNotify();
		if (thread == null) {
			thread = new Thread(this, "applet " + parameters.get("code"));
			thread.start();
		}
	}

	public void removeNotify() {
		if (isActive()) {
			applet.stop();
			applet.destroy();
		}
		super.removeNotify();
	}

	public void run() {
		try {
			String code = parameters.get("code").replaceAll("\\.class$", "").replace('/', '.');
			Applet loaded = (Applet) URLClassLoader.newInstance(new URL[] { codeBase }).loadClass(code)
					.getDeclaredConstructor().newInstance();
			loaded.setStub(this);
			add(loaded);
			validate();
			applet = loaded;
			applet.init();
			applet.start();
			status = ACTIVE;
		} catch (Throwable e) {
			e.printStackTrace();
			status = APPLET_ERROR;
		}
	}

	public Applet getApplet() {
		return applet;
	}

	/** The panel's status, for the bridge. */
	private int getStatus() {
		return status;
	}

	public boolean isActive() {
		return status == ACTIVE;
	}

	public URL getDocumentBase() {
		return documentBase;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String name) {
		return parameters.get(name.toLowerCase());
	}

	public AppletContext getAppletContext() {
		return context;
	}

	public void appletResize(int width, int height) {
		setSize(width, height);
	}
}
