/*
 * Limits the class loader cache to one entry. Using the second folder's loader evicts the first,
 * so reopening the first folder gets a new loader whose Probe counts inits from 1 again. Pressing
 * x in the Java console then empties the cache, so the next page gets yet another loader.
 */
package com.opera;

import static org.junit.Assert.assertNotSame;

import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;

public class ClassLoaderCacheTest {
	@Test
	public void evictsTheOldestUnusedLoaderAndClearsTheCacheFromTheConsole() throws Exception {
		Path first = Files.createTempDirectory("first"), second = Files.createTempDirectory("second");
		String page = "<applet code=\"Probe\" archive=\"probe.jar\"></applet>";
		Host.jar(first.resolve("probe.jar"), "Probe.class", "Probe$1.class");
		Host.jar(second.resolve("probe.jar"), "Probe.class", "Probe$1.class");
		Host.settings.setProperty("browser.opera.classLoaderCacheSize", "1");
		AppletClassLoader loader = Host.loader(Host.open(first, page));
		// Released first, so the loader is unused and can be evicted.
		Host.closeAndRelease(loader);
		Host.closeAndRelease(Host.loader(Host.open(second, page)));
		AppletClassLoader again = Host.loader(Host.open(first, page));
		Host.expect("status: init 1 null 150x150");
		assertNotSame(loader, again);

		Host.closeAndRelease(again);
		Host.press(KeyEvent.VK_X);
		assertNotSame(again, Host.loader(Host.open(first, page)));
	}
}
