/*
 * Checks how page script reaches Java through MethodResolver and LiveConnectPrivilegedActions. It
 * covers an applet's fields and overloaded methods, and classes reached through java and Packages.
 * It also checks the type codes and bit sets given for fields and methods, JVM type descriptors,
 * and the origin check. Most runs open a page holding Reach and read what alert or js prints.
 */
package com.opera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.security.CodeSource;
import java.security.SecureClassLoader;
import java.security.cert.Certificate;
import java.util.regex.Pattern;
import org.junit.Test;

public class MethodResolverTest {
	private static final String REACH = "<applet code=\"Reach\" codebase=\"" + Host.applets.toUri()
			+ "\" name=\"reach\" mayscript></applet>";

	@Test
	public void pageScriptReachesAppletsAndClasses() throws Exception {
		// count starts at 1, so adding 41 gives 42. greet('ab') calls twice back in the page for
		// "abab". Math.max(3, 7) is 7, and the reversed "xy" is "yx".
		Host.open(Files.createTempDirectory("page"), REACH + "<script>function twice(s) { return s + s; }"
				+ " var r = document.reach; r.count = r.count + 41; alert([document.applets[0].count, r.greet('ab'),"
				+ " java.lang.Math.max(3, 7), new Packages.java.lang.StringBuilder('xy').reverse()].join(' '))</script>");
		Host.expect("alert: 42 abab 7 yx");
		Host.run("close", "closed: .*");
	}

	@Test
	public void callRulesInThePage() throws Exception {
		Host.open(Files.createTempDirectory("page"), REACH + "<script>function answer() { return 'answered'; }"
				+ " var r = document.reach; alert([r.pick(1), r.pick('s'), r.pick(true), r.pick({}),"
				+ " r.pick(new java.lang.StringBuilder())].join())</script>");
		// A number picks int, a string String and a boolean boolean. A script object picks
		// JSObject, and a Java StringBuilder picks CharSequence, the closer fit over Object.
		Host.expect("alert: int,String,boolean,JSObject,CharSequence");
		// With two numbers, whose kinds the message writes as nn, no single mix overload is chosen
		// and the call is refused.
		Host.run("js try { r.mix(1, 2) } catch (e) { e.message }", "js: no single method mix of Reach fits the arguments \\(nn\\)");
		// The Java exception reaches script as an error whose message is the exception's class and
		// text.
		Host.run("js try { r.fail('boom') } catch (e) { e.message }", "js: java.lang.IllegalStateException: boom");
		// Packages.sun.awt.AppContext comes back as a package, not a class, while java.lang.Math
		// is a class.
		Host.run("js Packages.sun.awt.AppContext + ' ' + java.lang.Math", "js: \\[JavaPackage sun.awt.AppContext\\] \\[JavaClass java.lang.Math\\]");
		// a Plugin's method runs on the calling thread, the browser's main thread, and can call back into JS there
		Host.run("js r.plugin().ask(window)", "js: answered on " + Pattern.quote(Thread.currentThread().getName()));
		Host.run("close", "closed: .*");
	}

	/**
	 * Fixture whose field types cover each field code; both has a static and an instance overload.
	 */
	public static class Fields {
		public int number;
		public static final boolean FLAG = true;
		public netscape.javascript.JSObject window;
		public int[] array;
		public String text;

		public static void both() {
		}

		public void both(int value) {
		}
	}

	@Test
	public void fieldCodesMethodBitsAndSignatures() {
		assertEquals(MethodResolver.JSTYPE_NUMBER, MethodResolver.hasField(Fields.class, "number", false));
		// Asking for static members only hides the instance field number.
		assertEquals(MethodResolver.JSTYPE_NOTFOUND, MethodResolver.hasField(Fields.class, "number", true));
		// Codes combine by OR: FLAG is boolean, static and final.
		assertEquals(MethodResolver.JSTYPE_BOOLEAN | MethodResolver.JSTYPE_STATIC | MethodResolver.JSTYPE_FINAL,
				MethodResolver.hasField(Fields.class, "FLAG", true));
		// A JSObject field is a script object, an int array a Java array, and a String a plain
		// Java object.
		assertEquals(MethodResolver.JSTYPE_OBJECT, MethodResolver.hasField(Fields.class, "window", false));
		assertEquals(MethodResolver.JSTYPE_JAVAARRAY, MethodResolver.hasField(Fields.class, "array", false));
		assertEquals(MethodResolver.JSTYPE_JAVAOBJECT, MethodResolver.hasField(Fields.class, "text", false));
		assertEquals(MethodResolver.JSTYPE_NOTFOUND, MethodResolver.hasField(Fields.class, "none", false));

		// One bit per kind of overload found; a static-only lookup keeps just the static one.
		assertEquals(MethodResolver.JM_STATIC | MethodResolver.JM_NONSTATIC, MethodResolver.hasMethod(Fields.class, "both", false));
		assertEquals(MethodResolver.JM_STATIC, MethodResolver.hasMethod(Fields.class, "both", true));
		assertEquals(MethodResolver.JM_NOTFOUND, MethodResolver.hasMethod(Fields.class, "none", false));

		// A null return type writes V. String[] becomes [Ljava/lang/String;, long becomes J, and
		// int[] becomes [I.
		assertEquals("(Ljava/lang/String;)V", MethodResolver.makeSignature(null, new Class[] { String.class }));
		assertEquals("([Ljava/lang/String;J)[I", MethodResolver.makeSignature(int[].class, new Class[] { String[].class, long.class }));
		// A String array is accepted where a CharSequence array descriptor is asked for.
		assertTrue(MethodResolver.isAssignableFrom("[Ljava/lang/CharSequence;", new String[0]));
		// overloads are ranked by the kinds of the arguments alone when no values come with them
		assertEquals("(DD)D", MethodResolver.findMethod(Math.class, "max", "nn", null, true));
	}

	@Test
	public void appletOfAnotherOriginIsRefused() throws Exception {
		int context = Host.open(Files.createTempDirectory("page"), REACH);
		Object applet = AppletContextManager.getContext(context).getApplet("reach");
		java.lang.reflect.Method pick = applet.getClass().getMethod("pick", int.class);
		// The applet came from a file codebase, so a file page counts as the same origin, while an
		// http page at localhost does not.
		assertEquals("int", LiveConnectPrivilegedActions.invoke(applet, pick, new Object[] { 1 }, "file:/elsewhere/page.html", context));
		try {
			LiveConnectPrivilegedActions.invoke(applet, pick, new Object[] { 1 }, "http://localhost/page.html", context);
			fail();
		} catch (OriginNotAllowedException e) {
		}
		// A null second argument makes the lookup fail with MalformedURLException.
		assertThrows(MalformedURLException.class, () -> LiveConnectPrivilegedActions.findClass("java.lang.Math", null, context));
		// hosts count by name: localhost is another origin than 127.0.0.1, the address it resolves to
		byte[] code = Files.readAllBytes(Host.applets.resolve("Crash.class"));
		Class<?> remote = new SecureClassLoader(getClass().getClassLoader()) {
			Class<?> define() throws Exception {
				return defineClass("Crash", code, 0, code.length, new CodeSource(new URL("http://127.0.0.1/"), (Certificate[]) null));
			}
		}.define();
		try {
			// The refusal comes before any call, so the null target and the instance method init
			// are never reached.
			LiveConnectPrivilegedActions.invoke(null, remote.getMethod("init"), null, "http://localhost/page.html", context);
			fail();
		} catch (OriginNotAllowedException e) {
		}
		Host.run("close", "closed: .*");
	}
}
