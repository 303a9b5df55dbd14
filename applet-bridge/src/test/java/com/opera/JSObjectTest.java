/*
 * Checks that an applet and page script share one window through JSObject, and the rules of window
 * use. Without mayscript there is no window. Script errors and a missing method name come back as
 * JSException. Members can be removed, and script objects held by Java are counted in the
 * browser's protections.
 */
package com.opera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import netscape.javascript.JSException;
import org.junit.Test;

public class JSObjectTest {
	@Test
	public void appletAndPageShareTheWindow() throws Exception {
		Host.open(Files.createTempDirectory("page"), "<applet code=\"Talk\" codebase=\"" + Host.applets.toUri()
				+ "\" mayscript></applet><script>alert(written + ' ' + window[0] + ' ' + text.length())</script>");
		Host.expect("status: x-2 made true \\[object Object\\] slot");
		Host.expect("alert: by the applet slot 3");
		Host.run("js kept.name", "js: made");
		Host.run("close", "closed: .*");
	}

	@Test
	public void windowRulesOnTheMainThread() throws Exception {
		Path folder = Files.createTempDirectory("page");
		String codebase = "codebase=\"" + Host.applets.toUri() + "\"";
		AppletContext context = AppletContextManager.getContext(Host.open(folder, "<applet code=\"Probe\" " + codebase
				+ " name=\"plain\"></applet><applet code=\"Probe\" " + codebase + " name=\"scripted\" mayscript></applet>"));
		try {
			// The plain applet has no mayscript, so it is denied a window.
			JSObject.getWindow(context.getApplet("plain"));
			fail();
		} catch (JSException e) {
		}
		netscape.javascript.JSObject window = JSObject.getWindow(context.getApplet("scripted"));
		try {
			window.eval("throw 'bad thing'");
			fail();
		} catch (JSException e) {
			// toString gives the thrown script value itself.
			assertEquals("bad thing", e.toString());
		}
		try {
			window.call(null, null);
			fail();
		} catch (JSException e) {
			assertEquals("No method name specified.", e.getMessage());
		}
		window.setMember("gone", "soon");
		window.removeMember("gone");
		assertNull(window.getMember("gone"));
		assertEquals("undefined", window.eval("typeof gone"));

		window.eval("var o = {}");
		Object first = window.getMember("o");
		// Fetching the same object twice gives equal wrappers and still leaves a count of 1 for
		// its script object pointer.
		assertEquals(first, window.getMember("o"));
		Map<?, ?> protections = (Map<?, ?>) Host.field(Host.field(Host.browser(), "script"), "protections");
		assertEquals(1, protections.get(((EcmaScriptObject) Host.field(first, "ecmaObject")).getESObjectPtr()));
		Host.run("close", "closed: .*");
		// Closing the document drops every protection it held.
		assertTrue(protections.isEmpty());
	}
}
