/*
 * Stand-in for the browser that hosts the applet bridge: it loads the bridge's JNI library, starts
 * the program's applet environment on its main thread as the browser does, and reads commands on
 * standard input (open a page, run JS, resize, close, console, quit). The JNI functions in src/main/c
 * hand each native call of the program to the static methods below and to those of Script (the JS
 * engine), which print what the browser would show on the standard output it had before the
 * program's console took System.out and System.err. What other threads ask of the browser runs on
 * its main thread while that thread serves them.
 */
package browser;

import com.apple.mrj.JavaEmbedding.JE_AppletViewer;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.swing.DebugGraphics;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import sun.applet.AppletPanel;

public class Browser {
	/** The browser that the natives report to. */
	private static Browser current;

	final PrintStream out;
	private final Properties settings;
	private final Object manager;
	private final Script script;
	private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
	private final Map<Integer, Frame> frames = new ConcurrentHashMap<>();
	private final Set<Integer> loaded = ConcurrentHashMap.newKeySet();
	private final List<Object> applets = new ArrayList<>();
	private int lastId;
	private int context;
	private Dimension size;

	/**
	 * Starts the applet environment with the browser.opera.* keys of the settings; out is where the
	 * browser shows what it is asked to.
	 */
	public Browser(Properties settings, PrintStream out) throws Exception {
		this.settings = settings;
		this.out = out;
		current = this;
		System.loadLibrary("bridge");
		Network.start(out);
		manager = invoke(Class.forName("com.opera.AppletManager"), "getInstance");
		List<String> list = new ArrayList<>();
		for (String key : settings.stringPropertyNames()) {
			if (key.startsWith("browser.opera.")) {
				list.add(key);
				list.add(settings.getProperty(key));
			}
		}
		invoke(manager, "initialiseAppletEnv", (Object) list.toArray(new String[0]));
		script = new Script(this);
	}

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (Reader reader = Files.newBufferedReader(Paths.get(args[0]))) {
			settings.load(reader);
		}
		Browser browser = new Browser(settings, System.out);
		new Thread(() -> {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			try {
				for (String line; (line = in.readLine()) != null;) {
					String command = line;
					FutureTask<Object> task = new FutureTask<>(() -> browser.command(command), null);
					browser.post(task);
					task.get();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			browser.post(() -> browser.command("quit"));
		}).start();
		for (;;)
			browser.serve(60000);
	}

	/** Hands a task to the browser's main thread. */
	void post(Runnable task) {
		tasks.add(task);
	}

	/** Runs on the browser's main thread, for the given time, what other threads have handed to it. */
	public void serve(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		for (long left = millis; left > 0; left = end - System.currentTimeMillis())
			next(left);
	}

	/** Runs the next task handed to the main thread, waiting for it up to the given time. */
	void next(long millis) throws InterruptedException {
		Runnable task = tasks.poll(millis, TimeUnit.MILLISECONDS);
		if (task != null)
			task.run();
	}

	/** Runs one command line; what fails is shown as "error: ...". */
	public void command(String line) {
		String[] words = line.trim().split("\\s+");
		try {
			switch (words[0]) {
			case "open":
				open(words[1]);
				break;
			case "js":
				script.run(line.trim().substring(2), true);
				break;
			case "resize":
				invoke(manager, "resizeApplet", applets.get(Integer.parseInt(words[1]) - 1),
						Integer.parseInt(words[2]), Integer.parseInt(words[3]));
				break;
			case "close":
				close();
				break;
			case "console":
				invoke(manager, "showConsole", "show".equals(words[1]));
				break;
			case "quit":
				shutdown();
				System.exit(0);
				break;
			case "":
				break;
			default:
				out.println("error: unknown command " + words[0]);
			}
		} catch (Throwable e) {
			out.println("error: " + e);
		}
	}

	/**
	 * Opens the page as a new document: each applet element goes to newApplet with its own frame
	 * and element id, or with the setting macEmbedding to a viewer of the Mac's Java embedding; once
	 * every applet has reported loading finished, the applets become reachable from the page's script
	 * and its script elements run.
	 */
	private void open(String url) throws Exception {
		close();
		URI uri = new URI(url);
		if (uri.getScheme() == null)
			uri = Paths.get(url).toAbsolutePath().toUri();
		String page = new String(fetch(uri), StandardCharsets.UTF_8);
		boolean suppress = Boolean.parseBoolean(settings.getProperty("suppressExternalCodebase"));
		boolean macEmbedding = Boolean.parseBoolean(settings.getProperty("macEmbedding"));
		Map<Integer, Object> viewers = new HashMap<>();
		Set<Integer> elements = new HashSet<>();
		List<String> appletNames = new ArrayList<>();
		context = ++lastId;
		out.println("open: " + context + " " + uri);
		script.open(context, uri.toString());
		Document document = Jsoup.parse(page, uri.toString());
		for (Element tag : document.getElementsByTag("applet")) {
			List<String> keys = new ArrayList<>(), values = new ArrayList<>();
			for (Attribute attribute : tag.attributes()) {
				keys.add(attribute.getKey());
				values.add(attribute.getValue());
			}
			List<String> names = new ArrayList<>(), params = new ArrayList<>();
			for (Element param : tag.getElementsByTag("param")) {
				names.add(param.attr("name"));
				params.add(param.attr("value"));
			}
			int id = ++lastId;
			size = new Dimension(length(tag.attr("width")), length(tag.attr("height")));
			Object panel;
			if (macEmbedding) {
				JE_AppletViewer viewer = embed(uri, keys, values, names, params, id);
				viewers.put(id, viewer);
				panel = viewer.panel;
			} else
				panel = invoke(manager, "newApplet", id, keys.toArray(new String[0]), values.toArray(new String[0]),
						names.toArray(new String[0]), params.toArray(new String[0]), uri.toString(), context, id, suppress);
			applets.add(panel);
			appletNames.add(tag.attr("name"));
			if (panel != null)
				elements.add(id);
		}
		long end = System.currentTimeMillis() + 30000;
		while (!loaded.containsAll(elements) && System.currentTimeMillis() < end) {
			for (Map.Entry<Integer, Object> viewer : viewers.entrySet())
				poll(viewer.getKey(), viewer.getValue());
			serve(100);
		}
		List<Object> found = new ArrayList<>();
		for (Object panel : applets)
			found.add(panel == null ? null : invoke(panel, "getApplet"));
		script.applets(appletNames, found);
		for (Element tag : document.getElementsByTag("script"))
			script.run(tag.data(), false);
	}

	/**
	 * Embeds the applet as the browser built for the Mac does: in a viewer of the Mac's Java embedding,
	 * with the element's attributes and params, tied to the document by MacUtil.newMacApplet and shown
	 * in a frame of the applet's size once its loading has been polled.
	 */
	private JE_AppletViewer embed(URI uri, List<String> keys, List<String> values, List<String> names,
			List<String> params, int id) throws Exception {
		Map<String, String> parameters = new HashMap<>();
		for (int i = 0; i < keys.size(); i++)
			parameters.put(keys.get(i).toLowerCase(), values.get(i));
		for (int i = 0; i < names.size(); i++)
			parameters.put(names.get(i).toLowerCase(), params.get(i));
		JE_AppletViewer viewer = new JE_AppletViewer(uri.toURL(), parameters, out);
		mac("newMacApplet", viewer, context);
		poll(id, viewer);
		Frame frame = new Frame();
		frame.setSize(size);
		frame.add(viewer);
		frames.put(id, frame);
		frame.setVisible(true);
		return viewer;
	}

	/** Reports a Mac viewer's loading finished once MacUtil.macAppletCheckLoadingFinished gives true. */
	private void poll(int id, Object viewer) throws Exception {
		if (!loaded.contains(id) && (Boolean) mac("macAppletCheckLoadingFinished", viewer))
			loadingFinished(context, id);
	}

	/** An applet element's width or height, as the browser sizes the window it embeds the frame in. */
	private static int length(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 150;
		}
	}

	private static byte[] fetch(URI uri) throws Exception {
		if (uri.getScheme().startsWith("http"))
			return Network.client.send(HttpRequest.newBuilder(uri).build(),
					HttpResponse.BodyHandlers.ofByteArray()).body();
		try (InputStream in = uri.toURL().openStream()) {
			return in.readAllBytes();
		}
	}

	/** Destroys the open document's applets, or deletes its Mac viewers, and deletes the document. */
	private void close() throws Exception {
		if (context == 0)
			return;
		for (Object panel : applets) {
			if (panel instanceof AppletPanel) {
				Component viewer = ((AppletPanel) panel).getParent();
				mac("deleteMacApplet", viewer);
				((Window) viewer.getParent()).dispose();
			} else if (panel != null)
				invoke(manager, "destroyApplet", panel);
		}
		invoke(manager, "deleteDocument", context);
		script.close();
		out.println("closed: " + context);
		applets.clear();
		frames.clear();
		context = 0;
	}

	/** Closes what is open and shuts the applet environment down. */
	public void shutdown() throws Exception {
		close();
		invoke(manager.getClass(), "destroyInstance");
	}

	/** Calls a method of the program by name, as the browser does through JNI. */
	static Object invoke(Object target, String name, Object... args) throws Exception {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Method method : type.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				try {
					return method.invoke(target instanceof Class ? null : target, args);
				} catch (InvocationTargetException e) {
					if (e.getCause() instanceof Error)
						throw (Error) e.getCause();
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Calls a method of the program's MacUtil, as the browser built for the Mac does. */
	private static Object mac(String name, Object... args) throws Exception {
		return invoke(Class.forName("com.opera.MacUtil"), name, args);
	}

	/** The text that an applet's panel paints, such as its status message. */
	private String painted(int frameId) {
		Frame frame = frames.get(frameId);
		StringBuilder text = new StringBuilder();
		if (frame != null && frame.getComponentCount() > 0) {
			Component panel = frame.getComponent(0);
			BufferedImage image = new BufferedImage(Math.max(1, panel.getWidth()), Math.max(1, panel.getHeight()),
					BufferedImage.TYPE_INT_RGB);
			panel.paint(new DebugGraphics(image.createGraphics()) {
				public void drawString(String string, int x, int y) {
					text.append(string);
					super.drawString(string, x, y);
				}
			});
		}
		return text.toString();
	}

	// The browser's side of the program's natives, called from the JNI library.

	static Frame createNewFrame(String className, int frameId) throws Exception {
		Frame frame = (Frame) Class.forName(className.replace('/', '.')).getConstructor(int.class).newInstance(frameId);
		frame.setSize(current.size);
		current.frames.put(frameId, frame);
		return frame;
	}

	static void loadingFinished(int document, int element) {
		Browser browser = current;
		browser.out.println("loaded: " + document + " " + element);
		String text = browser.painted(element);
		if (!text.isEmpty())
			browser.out.println("painted: " + element + " " + text);
		browser.loaded.add(element);
	}

	static void showStatus(int document, String status) {
		current.out.println("status: " + status);
	}

	static void showDocument(String url, String target) {
		current.out.println("document: " + url + " " + target);
	}

	/** Shows a signed applet's certificate chain and answers with the user's choice from the settings. */
	static void acceptCertificateChain(byte[][] chain, Object sync, int id) {
		Browser browser = current;
		boolean accept = Boolean.parseBoolean(browser.settings.getProperty("acceptCertificates"));
		new Thread(() -> AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
			try {
				CertificateFactory factory = CertificateFactory.getInstance("X.509");
				for (byte[] encoded : chain) {
					X509Certificate certificate = (X509Certificate) factory
							.generateCertificate(new ByteArrayInputStream(encoded));
					browser.out.println("certificate: " + certificate.getSubjectX500Principal() + " issued by "
							+ certificate.getIssuerX500Principal());
				}
				browser.out.println("certificate: " + (accept ? "accepted" : "refused"));
				Field answer = sync.getClass().getDeclaredField("accept");
				answer.setAccessible(true);
				synchronized (sync) {
					answer.setBoolean(sync, accept);
					sync.notifyAll();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		})).start();
	}
}
