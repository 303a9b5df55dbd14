package com.opera;

import static org.junit.Assert.fail;

import browser.Browser;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The browser stand-in as the tests run it: one per JVM, with what it shows read line by line. */
class Host {
	/**
	 * Shared by all tests; a test that changes a setting must put it back.
	 */
	static final Properties settings = new Properties();
	/**
	 * Folder of the compiled test applets, given as the system property test.applets.
	 */
	static final Path applets = Paths.get(System.getProperty("test.applets"));
	private static final List<String> lines = new ArrayList<>();
	private static Browser browser;

	static {
		// Resolved against the working directory.
		try (Reader reader = Files.newBufferedReader(Paths.get("../stubs/browser.properties"))) {
			settings.load(reader);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	static Browser browser() throws Exception {
		if (browser == null) {
			// Splits what the browser prints into lines and wakes any waiter for each finished
			// line.
			browser = new Browser(settings, new PrintStream(new OutputStream() {
				private final StringBuilder line = new StringBuilder();

				public synchronized void write(int b) {
					if (b != '\n') {
						// Each byte becomes one char, so only single-byte characters come through
						// intact.
						line.append((char) b);
						return;
					}
					synchronized (lines) {
						lines.add(line.toString());
						lines.notifyAll();
					}
					line.setLength(0);
				}
			}, true));
		}
		return browser;
	}

	static void shutdown() throws Exception {
		browser.shutdown();
		browser = null;
	}

	/** Runs a command and returns the line matching the pattern that the browser shows for it. */
	static Matcher run(String command, String pattern) throws Exception {
		browser();
		synchronized (lines) {
			// Cleared first so that expect sees only lines this command caused.
			lines.clear();
		}
		browser.command(command);
		return expect(pattern);
	}

	/** Waits for a line matching the pattern among those shown since the last command, serving the main thread. */
	static Matcher expect(String pattern) throws Exception {
		// Gives up after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		do {
			synchronized (lines) {
				for (String line : lines) {
					// The pattern must match the whole line, not just part of it.
					Matcher matcher = Pattern.compile(pattern).matcher(line);
					if (matcher.matches())
						return matcher;
				}
			}
			// This thread is the browser's main thread, so it must serve the browser while it
			// waits, or no new lines would come.
			browser.serve(100);
		} while (System.currentTimeMillis() < end);
		fail("the browser did not show " + pattern + " but " + lines);
		// Not reached, since fail throws.
		return null;
	}

	/** How many lines shown since the last command match the pattern. */
	static long count(String pattern) {
		synchronized (lines) {
			return lines.stream().filter(line -> line.matches(pattern)).count();
		}
	}

	/** A field of an object, private or not. */
	static Object field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	/** Opens a page with the given body in a new folder and returns its context id. */
	static int open(Path folder, String body) throws Exception {
		Path page = folder.resolve("page.html");
		Files.write(page, ("<html><body>" + body + "</body></html>").getBytes("UTF-8"));
		// The context id is the number right after "open:" in the reply.
		return Integer.parseInt(run("open " + page.toUri(), "open: (\\d+) .*").group(1));
	}

	/**
	 * Packs the named files into a jar, each from the test applets folder if it is there, else
	 * from beside the jar.
	 */
	static void jar(Path jar, String... names) throws Exception {
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			for (String name : names) {
				out.putNextEntry(new JarEntry(name));
				Path file = applets.resolve(name);
				out.write(Files.exists(file) ? Files.readAllBytes(file) : Files.readAllBytes(jar.resolveSibling(name)));
			}
		}
	}

	/** The class loader of the first applet of a document. */
	static AppletClassLoader loader(int context) {
		return (AppletClassLoader) AppletContextManager.getContext(context).getApplets().nextElement()
				.getClass().getClassLoader();
	}

	/** Closes the open document and waits until the applet threads have released the loader. */
	static void closeAndRelease(AppletClassLoader loader) throws Exception {
		run("close", "closed: .*");
		// Waits at most 200 times 50 ms, 10 seconds, and returns even if the loader is still in
		// use.
		for (int i = 0; i < 200 && loader.getUsageCount() > 0; i++)
			Thread.sleep(50);
	}

	static JavaConsole console() {
		for (Frame frame : Frame.getFrames()) {
			// A disposed console is still among the frames, so only a displayable one counts.
			if (frame instanceof JavaConsole && frame.isDisplayable())
				return (JavaConsole) frame;
		}
		return null;
	}

	static String consoleText() {
		// The console's first component is its text area.
		return ((TextArea) console().getComponent(0)).getText();
	}

	static void press(int key) {
		TextArea area = (TextArea) console().getComponent(0);
		for (KeyListener listener : area.getKeyListeners())
			listener.keyPressed(new KeyEvent(area, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
	}
}
