/*
 * Starts a loopback HTTP server once for the class and drives URL connections against it. It
 * covers an applet loaded over HTTP that reads and posts, 404s as FileNotFoundException,
 * redirects, and request headers. It also covers permission checks and reading response headers.
 * The handler records each request and the echo's request headers in static fields that tests read
 * afterwards.
 */
package com.opera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketPermission;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Permissions;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class OperaURLConnectionTest {
	/**
	 * Byte i holds i mod 256, so readers can check both length and sum.
	 */
	private static final byte[] big = new byte[100000];
	/**
	 * Copy-on-write because the server's handler threads add while the test thread reads.
	 */
	private static final List<String> requests = new CopyOnWriteArrayList<>();
	private static HttpServer server;
	private static String base;
	/**
	 * Request headers of the latest echo, read after its reply has come back.
	 */
	private static Headers posted;

	/** A loopback server: the test applets and a page, a large file, an echo, a redirect and a 404. */
	@BeforeClass
	public static void serve() throws Exception {
		Host.browser();
		for (int i = 0; i < big.length; i++)
			big[i] = (byte) i;
		// Port 0 lets the system pick a free port, read back into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Every request body is read, but only echo uses it.
			byte[] body = exchange.getRequestBody().readAllBytes();
			requests.add(exchange.getRequestMethod() + " " + path);
			Path file = Host.applets.resolve(path.substring(1));
			byte[] reply = null;
			if (path.equals("/page.html"))
				reply = "<html><body><applet code=\"Fetch\"></applet></body></html>".getBytes("UTF-8");
			else if (path.equals("/big.bin"))
				reply = big;
			else if (path.equals("/echo")) {
				posted = exchange.getRequestHeaders();
				exchange.getResponseHeaders().add("X-Echo", "yes");
				// The echo replies with method and body, so a bare GET gives "GET " and a POST of
				// "abc" gives "POST abc".
				reply = (exchange.getRequestMethod() + " " + new String(body, "UTF-8")).getBytes("UTF-8");
			} else if (path.equals("/moved"))
				exchange.getResponseHeaders().add("Location", "/echo");
			else if (path.equals("/away"))
				exchange.getResponseHeaders().add("Location", "http://127.0.0.1/echo");
			else if (Files.isRegularFile(file))
				reply = Files.readAllBytes(file);
			// 200 with a body; 302 with only a Location header for moved and away; 404 for
			// anything else. A length of -1 tells the server no body follows.
			exchange.sendResponseHeaders(reply != null ? 200 : path.equals("/moved") || path.equals("/away") ? 302 : 404,
					reply != null ? reply.length : -1);
			if (reply != null)
				exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void loadsAnAppletOverHttpThatReadsAndPostsThroughTheBrowser() throws Exception {
		long sum = 0;
		// Masking with 0xFF sums unsigned values as the applet does, 12742320 for these 100000
		// bytes.
		for (byte b : big)
			sum += b & 0xFF;
		Host.run("open " + base + "page.html", "open: .*");
		Host.expect("status: read 100000 sum " + sum);
		Host.expect("status: reply POST a=1&b=2");
		Host.run("close", "closed: .*");
		// Fetch.class came from the server over HTTP.
		assertTrue(requests.contains("GET /Fetch.class"));
		// A plain URL opened by test code also yields the bridge's own connection type.
		assertTrue(new URL(base).openConnection() instanceof OperaURLConnection);
	}

	@Test
	public void statusesFrom400AreFileNotFoundForGetAndPost() throws Exception {
		// 404 is an error status, so reading throws FileNotFoundException, and a POST fails the
		// same way after writing a byte.
		assertThrows(FileNotFoundException.class, () -> new URL(base + "missing").openStream());
		URLConnection post = new URL(base + "missing").openConnection();
		post.getOutputStream().write('x');
		assertThrows(FileNotFoundException.class, post::getInputStream);
	}

	@Test
	public void followsARedirectToItsTarget() throws Exception {
		URLConnection moved = new URL(base + "moved").openConnection();
		// /moved sends Location /echo, which is followed as a GET with no body, so the reply is
		// "GET " and getURL gives the target.
		assertEquals("GET ", new String(moved.getInputStream().readAllBytes(), "UTF-8"));
		assertEquals(new URL(base + "echo"), moved.getURL());
	}

	@Test
	public void sendsRequestPropertiesAsHeadersButNoContentLength() throws Exception {
		URLConnection post = new URL(base + "echo").openConnection();
		post.setRequestProperty("X-Greeting", "hello");
		post.setRequestProperty("content-LENGTH", "99");
		// Content-Length is dropped whatever its case, and the server sees the real length of
		// "abc", 3.
		assertNull(post.getRequestProperty("content-LENGTH"));
		OutputStream out = post.getOutputStream();
		out.write("abc".getBytes("UTF-8"));
		assertEquals("POST abc", new String(post.getInputStream().readAllBytes(), "UTF-8"));
		assertEquals(200, ((HttpURLConnection) post).getResponseCode());
		assertEquals("hello", posted.getFirst("X-Greeting"));
		assertEquals("3", posted.getFirst("Content-Length"));
	}

	/** Runs the action with no right but to connect to the server's port, as code from the server may be limited. */
	private static <T> T limited(PrivilegedExceptionAction<T> action) throws Exception {
		// Only connect to the server's own port is granted, so any other port on the host is
		// refused.
		Permissions permissions = new Permissions();
		permissions.add(new SocketPermission("127.0.0.1:" + server.getAddress().getPort(), "connect"));
		try {
			return AccessController.doPrivileged(action,
					new AccessControlContext(new ProtectionDomain[] { new ProtectionDomain(null, permissions) }));
		} catch (PrivilegedActionException e) {
			// Unwraps the checked exception so callers see the action's own failure type.
			throw e.getException();
		}
	}

	@Test(timeout = 20000)
	public void checksTheRightToConnectAtTheProtocolsPortAndAfterARedirect() throws Exception {
		// The server's own port is allowed.
		assertEquals("GET ", limited(() -> new String(new URL(base + "echo").openStream().readAllBytes(), "UTF-8")));
		// a URL without a port goes to the protocol's own, 80, as does the redirect from /away
		assertThrows(SecurityException.class, () -> limited(() -> new URL("http://127.0.0.1/echo").openStream()));
		assertThrows(SecurityException.class, () -> limited(() -> new URL(base + "away").openStream()));
		// a refused connect leaves the length unknown
		assertEquals(-1, (int) limited(() -> new URL("http://127.0.0.1:1/").openConnection().getContentLength()));
	}

	@Test
	public void readsResponseHeaderFieldsByNameIndexAndKey() throws Exception {
		URLConnection echo = new URL(base + "echo").openConnection();
		// Header names match regardless of case.
		assertEquals("yes", echo.getHeaderField("X-ECHO"));
		// "GET " is 4 bytes.
		assertEquals(4, echo.getContentLength());
		// Index 0 has no key, since it holds the status line.
		assertNull(echo.getHeaderFieldKey(0));
		// Keys come back in lower case. The loop has no bound, so it ends at x-echo or when
		// assertNotNull fails past the last key.
		for (int i = 1;; i++) {
			String key = echo.getHeaderFieldKey(i);
			assertNotNull(key);
			if (key.equals("x-echo")) {
				assertEquals("yes", echo.getHeaderField(i));
				break;
			}
		}
	}
}
