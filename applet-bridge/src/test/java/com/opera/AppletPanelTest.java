/*
 * Opens pages with applets and checks how a panel reads the applet tag: size, parameters, code and
 * codebase overrides, and archives. It also checks what the panel paints when an applet cannot
 * run. The first test follows a Probe through init, start, resize, stop and destroy, then sees its
 * released class loader reused from the cache.
 */
package com.opera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import org.junit.Test;

public class AppletPanelTest {
	/**
	 * 120 by 80 pixels and greeting "hi", so Probe's first status reads "init n hi 120x80".
	 */
	private static final String PROBE = "<applet code=\"Probe\" codebase=\"" + Host.applets.toUri()
			+ "\" width=\"120\" height=\"80\"><param name=\"greeting\" value=\"hi\"></applet>";

	@Test
	public void runsResizesAndDestroysAnApplet() throws Exception {
		int context = Host.open(Files.createTempDirectory("page"), PROBE);
		// The init number is captured because the static counter may already be past 1 from
		// earlier tests in the same JVM.
		Matcher init = Host.expect("status: init (\\d+) hi 120x80");
		Host.expect("status: start");
		Host.expect("loaded: " + context + " \\d+");

		Host.run("resize 1 300 100", "status: resized 300x100");

		AppletClassLoader loader = Host.loader(context);
		Host.closeAndRelease(loader);
		assertTrue(Host.consoleText().contains("Probe stopped"));
		assertTrue(Host.consoleText().contains("Probe destroyed"));
		// A usage count of 0 means no applet still holds the loader.
		assertEquals(0, loader.getUsageCount());

		// the cached loader serves the page again, with the class it loaded before
		context = Host.open(Files.createTempDirectory("page"), PROBE);
		// One more than before: the same loaded Probe class, with its static counter, serves the
		// second page.
		Host.expect("status: init " + (Integer.parseInt(init.group(1)) + 1) + " hi 120x80");
		assertSame(loader, Host.loader(context));
		Host.run("close", "closed: .*");
	}

	@Test
	public void javaCodeAndJavaCodebaseComeFirst() throws Exception {
		Host.open(Files.createTempDirectory("page"), "<applet code=\"Missing\" codebase=\"nowhere\">"
				+ "<param name=\"java_code\" value=\"Probe.class\"><param name=\"java_codebase\" value=\""
				+ Host.applets.toUri() + "\"><param name=\"greeting\" value=\"params\"></applet>");
		// java_code and java_codebase win over code and codebase, which point nowhere; with no
		// width or height the size defaults to 150x150.
		Host.expect("status: init \\d+ params 150x150");
	}

	@Test
	public void aSizeThatIsNoNumberOfPixelsGivesTheDefault() throws Exception {
		Host.open(Files.createTempDirectory("page"), "<applet code=\"Probe\" codebase=\"" + Host.applets.toUri()
				+ "\" width=\"100%\" height=\"80\"><param name=\"greeting\" value=\"wide\"></applet>");
		// "100%" is not a pixel count, so the width falls back to 150 while the height keeps 80.
		Host.expect("status: init \\d+ wide 150x80");
	}

	@Test
	public void loadsFromArchiveAndCacheArchiveBelowARelativeCodebase() throws Exception {
		Path folder = Files.createTempDirectory("page");
		Files.createDirectory(folder.resolve("lib"));
		Host.jar(folder.resolve("lib/first.jar"), "Crash.class");
		Host.jar(folder.resolve("lib/second.jar"), "Probe.class", "Probe$1.class");
		// The relative codebase "lib" resolves below the page's folder. Probe is only in
		// second.jar, named by cache_archive, so that archive is searched besides first.jar. Init
		// is 1 because this loader loads Probe fresh.
		Host.open(folder, "<applet code=\"Probe\" codebase=\"lib\" archive=\"first.jar\">"
				+ "<param name=\"cache_archive\" value=\"second.jar\"><param name=\"greeting\" value=\"jar\"></applet>");
		Host.expect("status: init 1 jar 150x150");
	}

	@Test
	public void paintsWhyAnAppletDoesNotRun() throws Exception {
		Path folder = Files.createTempDirectory("page");
		// A class file that stops after its first bytes, so defining it fails.
		Files.write(folder.resolve("Broken.class"), new byte[] { (byte) 0xca, (byte) 0xfe, 1, 2, 3 });
		Host.open(folder, "<applet code=\"Missing\"></applet><applet code=\"Broken\"></applet>"
				+ "<applet code=\"Crash\" codebase=\"" + Host.applets.toUri() + "\"></applet>");
		// In tag order: a class that is not there, one that cannot be defined, and one whose init
		// throws.
		Host.expect("painted: \\d+ Applet not found.");
		Host.expect("painted: \\d+ Invalid bytecode.");
		Host.expect("painted: \\d+ Applet crashed.");
	}

	@Test
	public void suppressesCodeThatIsNotLocalWhenTheBrowserSaysSo() throws Exception {
		Host.browser();
		// With suppressExternalCodebase on, the http codebase applet is replaced by a message,
		// while the file-based PROBE still starts.
		Host.settings.setProperty("suppressExternalCodebase", "true");
		try {
			Host.open(Files.createTempDirectory("page"), "<applet code=\"Probe\" codebase=\"http://localhost/applets/\"></applet>"
					+ PROBE);
			Host.expect("painted: \\d+ Applet suppressed.");
			Host.expect("status: start");
		} finally {
			// Settings are shared by every test in the JVM, so the value is put back even when an
			// expectation fails.
			Host.settings.setProperty("suppressExternalCodebase", "false");
		}
	}
}
