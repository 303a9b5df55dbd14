/*
 * Runs pages with macEmbedding on, set before each test and removed after so later tests embed as
 * before. Viewers on one document share its applet context, which lasts until its last applet is
 * deleted. A missing class still reports loaded.
 */
package com.opera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.awt.Component;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MacUtilTest {
	private final String codebase = "codebase=\"" + Host.applets.toUri() + "\"";

	@Before
	public void embedLikeTheMac() {
		Host.settings.setProperty("macEmbedding", "true");
	}

	@After
	public void embedAsBefore() {
		Host.settings.remove("macEmbedding");
	}

	@Test
	public void viewersShareTheDocumentsContext() throws Exception {
		int id = Host.open(Files.createTempDirectory("page"), "<applet code=\"Talk\" " + codebase
				+ " mayscript></applet><applet code=\"Probe\" " + codebase + " name=\"probe\"></applet>");
		// Counted right after open returns, so each applet must already have reported, and only
		// once.
		assertEquals(1, Host.count("status: x-2 made true \\[object Object\\] slot"));
		assertEquals(1, Host.count("status: start"));
		// Each applet gets its own loaded line, numbered right after the document's id.
		Host.expect("loaded: " + id + " " + (id + 1));
		Host.expect("loaded: " + id + " " + (id + 2));
		// Script reaches the Probe by its name on document.
		Host.run("js document.probe.getParameter('code')", "js: Probe");

		AppletContext context = AppletContextManager.getContext(id);
		List<?> panels = (List<?>) Host.field(Host.browser(), "applets");
		// Deleting the first applet's container keeps the context while the second still runs;
		// deleting the last gives a new context for the same id.
		MacUtil.deleteMacApplet(((Component) panels.get(0)).getParent());
		assertSame(context, AppletContextManager.getContext(id));
		MacUtil.deleteMacApplet(((Component) panels.get(1)).getParent());
		assertNotSame(context, AppletContextManager.getContext(id));
		Host.run("close", "closed: " + id);
	}

	@Test
	public void aMissingClassIsNotWaitedOn() throws Exception {
		// A loaded line comes even with no class to load, so nothing waits on the missing applet.
		int id = Host.open(Files.createTempDirectory("page"), "<applet code=\"Missing\" " + codebase + "></applet>");
		Host.expect("loaded: " + id + " " + (id + 1));
		Host.run("close", "closed: " + id);
	}
}
