/*
 * Stand-in for the browser's network access behind the program's OperaURLConnection: the JNI
 * functions behind nativeConnect, OperaInputStream's starving and stopLoading, and OperaOutputStream's
 * addData and doPost hand their calls to the static methods below. Each request runs on a thread of
 * the stand-in's own, with the stand-in's rights: http and https go out through the JDK's
 * java.net.http client, whose redirects the stand-in follows itself, and ftp through the JDK's own
 * ftp handler. The response is pushed into the program's input stream as the browser pushes it:
 * redirect for each redirect, addHeader for each header, headerLoaded, the body through addInput,
 * then setEOF.
 */
package browser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

class Network implements Runnable {
	/** The methods that OperaURLConnection's HTTP_METHOD_* codes name, in the order of the codes. */
	private static final String[] METHODS = { "GET", "POST", "HEAD", "CONNECT", "PUT", "OPTIONS", "DELETE", "TRACE" };
	/** The status that a request which gets no response is shown with. */
	private static final int FAILED = 502;

	private static PrintStream out;
	/** A URL that keeps the JDK's own ftp handler: made before the program installs its factory. */
	private static URL ftpBase;
	/** The browser's http client, for pages as for the program's requests. */
	static HttpClient client;
	/** The requests under way, by the program's input and output streams. */
	private static final Map<Object, Network> requests = new ConcurrentHashMap<>();

	private final String url;
	private final String method;
	private final Object input, output;
	private final String headers;
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	private final CountDownLatch posted = new CountDownLatch(1);
	private final Semaphore starving = new Semaphore(0);
	private volatile boolean stopped;
	private volatile InputStream stream;
	private boolean headerLoaded;

	private Network(String url, String method, Object input, Object output, String headers) {
		this.url = url;
		this.method = method;
		this.input = input;
		this.output = output;
		this.headers = headers;
	}

	/** Readies the browser's network access; called before the program starts, out is where errors show. */
	static void start(PrintStream shown) throws Exception {
		out = shown;
		if (ftpBase == null) {
			ftpBase = new URL("ftp://localhost/");
			client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
					.followRedirects(HttpClient.Redirect.NEVER).build();
		}
	}

	// The browser's side of the natives, called from the JNI library on the program's threads.

	/** Starts the request on a thread of the stand-in's own and returns. */
	static void connect(String url, byte method, Object input, Object output, String headers) {
		Network request = new Network(url, METHODS[method], input, output, headers);
		requests.put(input, request);
		requests.put(output, request);
		AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
			Thread thread = new Thread(request);
			thread.setDaemon(true);
			thread.start();
			return null;
		});
	}

	/** The input stream has taken all it has: what it could not take is sent again. */
	static void starving(Object input) {
		Network request = requests.get(input);
		if (request != null)
			request.starving.release();
	}

	/** Ends the transfer into the input stream. */
	static void stopLoading(Object input) throws Exception {
		Network request = requests.get(input);
		if (request != null) {
			request.stopped = true;
			request.starving.release();
			if (request.stream != null)
				request.stream.close();
		}
	}

	/** Part of a POST body. */
	static void addData(Object output, byte[] data, int length) {
		Network request = requests.get(output);
		if (request != null)
			request.body.write(data, 0, length);
	}

	/** The POST body is whole: the request is sent. */
	static void doPost(Object output) {
		Network request = requests.get(output);
		if (request != null)
			request.posted.countDown();
	}

	public void run() {
		try (InputStream body = url.startsWith("ftp:") ? ftp() : http()) {
			stream = body;
			byte[] buffer = new byte[8192];
			for (int length; !stopped && (length = body.read(buffer)) > 0;) {
				byte[] data = Arrays.copyOf(buffer, length);
				for (int taken; (taken = (Integer) Browser.invoke(input, "addInput", (Object) data)) < data.length;) {
					if (taken < 0 || stopped)
						return;
					data = Arrays.copyOfRange(data, taken, data.length);
					starving.acquire();
				}
			}
		} catch (Exception e) {
			// The thread is in the group of the applet that asked, whose threads are interrupted when it closes.
			if (!stopped && !(e instanceof InterruptedException))
				out.println("error: " + url + " " + e);
			if (!headerLoaded)
				call("headerLoaded", 0, FAILED);
		} finally {
			requests.remove(input);
			requests.remove(output);
			call("setEOF");
		}
	}

	/** Sends the request, following redirects, and hands the response's header to the input stream. */
	private InputStream http() throws Exception {
		String[] pairs = headers.split("\0", -1);
		URI uri = new URI(url);
		String method = this.method;
		if (method.equals("POST"))
			posted.await();
		for (int redirects = 0;; redirects++) {
			HttpRequest.Builder request = HttpRequest.newBuilder(uri).method(method, method.equals("POST")
					? HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()) : HttpRequest.BodyPublishers.noBody());
			for (int i = 0; i + 1 < pairs.length; i += 2)
				request.header(pairs[i], pairs[i + 1]);
			HttpResponse<InputStream> response = client.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
			int status = response.statusCode();
			String location = response.headers().firstValue("location").orElse(null);
			if (status / 100 != 3 || location == null || redirects == 20) {
				for (Map.Entry<String, List<String>> header : response.headers().map().entrySet()) {
					for (String value : header.getValue())
						call("addHeader", header.getKey(), value);
				}
				header((int) response.headers().firstValueAsLong("content-length").orElse(0), status);
				return response.body();
			}
			response.body().close();
			uri = uri.resolve(location);
			if (status == 303 || status < 307 && method.equals("POST"))
				method = "GET";
			call("redirect", uri.toString());
		}
	}

	/** Opens the file through the JDK's ftp handler and hands its header to the input stream. */
	private InputStream ftp() throws Exception {
		URLConnection connection = new URL(ftpBase, url).openConnection();
		InputStream body = connection.getInputStream();
		for (int i = 0; connection.getHeaderFieldKey(i) != null; i++)
			call("addHeader", connection.getHeaderFieldKey(i), connection.getHeaderField(i));
		header(connection.getContentLength(), 200);
		return body;
	}

	private void header(int contentLength, int status) {
		headerLoaded = true;
		call("headerLoaded", contentLength, status);
	}

	/** Calls a method of the program's input stream, as the browser does through JNI. */
	private void call(String name, Object... args) {
		try {
			Browser.invoke(input, name, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
