/*
 * Starts the browser environment and checks that it runs on the main thread with a security
 * manager, and that System.out reaches the Java console. It then shuts down and checks the console
 * frame was disposed.
 */
package com.opera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.security.AccessControlException;
import org.junit.Test;

public class AppletManagerTest {
	@Test
	public void startsTheEnvironmentAndShutsItDown() throws Exception {
		Host.browser();
		AppletManager manager = AppletManager.getInstance();
		assertTrue(manager.isInMainThread());
		assertNotNull(System.getSecurityManager());
		assertEquals("com/opera/JavaFrame", manager.getEmbeddedFrameClassName());
		System.out.println("to the console");
		assertTrue(Host.consoleText().contains("to the console"));
		// Taken before shutdown, since afterwards Host.console finds no displayable console.
		JavaConsole console = Host.console();

		Host.shutdown();
		assertFalse(console.isDisplayable());
	}
}
