/*
 * Stand-in for the browser's JavaScript engine, with Rhino in its place: each open document has a
 * window (with document and alert) in which the page's scripts and the js command run. The JNI
 * functions behind AppletContext.getJSWindow, the JSObject operations and EcmaScriptObject.unProtect
 * hand their calls to the static methods below. Each operation runs in the engine on the browser's
 * main thread, and its result reaches the waiting Java thread through JSResultObject. A JS object
 * handed to Java is known to the program by a number, and stays protected until it is released.
 * Page script reaches Java through the objects of Java.java: the document's applets
 * (document.applets and document.<name>), and classes under Packages and java; what they ask of the
 * program's MethodResolver asynchronously is answered through the natives of FindClassThread,
 * MethodLookupThread and InvocationThread, while the script waits serving the main thread.
 */
package browser;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

class Script {
	/** The engine that the natives report to. */
	private static Script current;

	private final Browser browser;
	private final Map<Integer, Scriptable> objects = new HashMap<>();
	private final Map<Scriptable, Integer> numbers = new IdentityHashMap<>();
	private final Map<Integer, Integer> protections = new HashMap<>();
	private final Map<Integer, Object[]> answers = new HashMap<>();
	private final Constructor<?> jsObject;
	private final Method pointer, setResult, setExceptionResult, cleanAllReferences;
	private int lastNumber;
	int document;
	String origin;
	ScriptableObject window;

	Script(Browser browser) throws Exception {
		this.browser = browser;
		current = this;
		Class<?> type = Class.forName("com.opera.JSObject");
		Class<?> result = Class.forName("com.opera.JSResultObject");
		jsObject = type.getDeclaredConstructor(int.class, int.class);
		pointer = type.getDeclaredMethod("getESObjectPtr");
		setResult = result.getDeclaredMethod("setResult", Object.class);
		setExceptionResult = result.getDeclaredMethod("setExceptionResult", Object.class);
		cleanAllReferences = Class.forName("com.opera.EcmaScriptObject").getDeclaredMethod("cleanAllReferences");
		AccessibleObject.setAccessible(new AccessibleObject[] { jsObject, pointer, setResult, setExceptionResult,
				cleanAllReferences }, true);
	}

	private static Context enter() {
		Context cx = Context.enter();
		cx.setLanguageVersion(Context.VERSION_ES6);
		cx.setOptimizationLevel(-1);
		return cx;
	}

	/** Makes the window of a newly opened document; origin is its URL. */
	void open(int document, String origin) {
		Context cx = enter();
		try {
			ScriptableObject window = cx.initSafeStandardObjects();
			window.put("window", window, window);
			window.put("document", window, cx.newObject(window));
			window.put("alert", window, new LambdaFunction(window, "alert", 1, (c, scope, self, args) -> {
				browser.out.println("alert: " + Context.toString(args.length > 0 ? args[0] : Undefined.instance));
				return Undefined.instance;
			}));
			this.window = window;
			this.document = document;
			this.origin = origin;
			window.put("Packages", window, new Java.Package(this, ""));
			window.put("java", window, new Java.Package(this, "java"));
		} finally {
			Context.exit();
		}
	}

	/** Makes the document's applets reachable from its script as document.applets[i] and document.<name>. */
	void applets(List<String> names, List<Object> applets) throws Exception {
		Context cx = enter();
		try {
			Scriptable document = (Scriptable) window.get("document", window);
			Object[] wrapped = new Object[applets.size()];
			for (int i = 0; i < wrapped.length; i++) {
				wrapped[i] = toJS(applets.get(i));
				if (!names.get(i).isEmpty())
					document.put(names.get(i), document, wrapped[i]);
			}
			document.put("applets", document, cx.newArray(window, wrapped));
		} finally {
			Context.exit();
		}
	}

	/** Runs source in the open document's window and shows its result as "js: ..." or "error: ...". */
	void run(String source, boolean show) {
		if (window == null) {
			browser.out.println("error: no document is open");
			return;
		}
		Context cx = enter();
		try {
			Object result = cx.evaluateString(window, source, "page", 1, null);
			if (show)
				browser.out.println("js: " + Context.toString(result));
		} catch (RhinoException e) {
			browser.out.println("error: " + e.details());
		} finally {
			Context.exit();
		}
	}

	/** Drops the window once its document is deleted, and takes back every object the program held. */
	void close() throws Exception {
		int[] released = (int[]) cleanAllReferences.invoke(null);
		synchronized (this) {
			for (int i = 0; released != null && i < released.length; i++)
				forget(released[i]);
		}
		window = null;
		document = 0;
	}

	/** Numbers and protects a JS object that is handed to Java. */
	private synchronized int protect(Scriptable object) {
		Integer number = numbers.get(object);
		if (number == null) {
			number = ++lastNumber;
			numbers.put(object, number);
			objects.put(number, object);
		}
		protections.merge(number, 1, Integer::sum);
		return number;
	}

	private void forget(int number) {
		numbers.remove(objects.remove(number));
		protections.remove(number);
	}

	/** A JS value as Java sees it: Double, String, Boolean, a com.opera.JSObject, or the Java object it wraps. */
	Object toJava(Object value) throws Exception {
		if (value instanceof Wrapper)
			return ((Wrapper) value).unwrap();
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		if (value instanceof CharSequence)
			return value.toString();
		if (value instanceof Boolean)
			return value;
		if (value instanceof Scriptable)
			return toJSObject((Scriptable) value);
		return null;
	}

	/** A com.opera.JSObject for a JS object, which protects it. */
	Object toJSObject(Scriptable object) throws Exception {
		return jsObject.newInstance(protect(object), protect(window));
	}

	/**
	 * A Java value as JS sees it: a com.opera.JSObject becomes its JS object again, numbers (and
	 * chars), strings and booleans JS values, other objects Java objects of Java.java.
	 */
	Object toJS(Object value) throws Exception {
		if (value == null || value instanceof String || value instanceof Boolean)
			return value;
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		if (value instanceof Character)
			return (double) (Character) value;
		if (value.getClass() == jsObject.getDeclaringClass()) {
			synchronized (this) {
				return objects.get((Integer) pointer.invoke(value));
			}
		}
		return new Java(this, value, value.getClass());
	}

	private Object[] toJS(Object[] values) throws Exception {
		Object[] result = new Object[values == null ? 0 : values.length];
		for (int i = 0; i < result.length; i++)
			result[i] = toJS(values[i]);
		return result;
	}

	private interface Operation {
		Object run(Context cx, Scriptable object) throws Exception;
	}

	/**
	 * Runs an operation on a JS object on the main thread and hands its result to rc from another
	 * thread than the one waiting on it: false if the program holds no such object.
	 */
	private boolean start(int number, Object rc, boolean mainThread, Operation operation) {
		Scriptable object;
		synchronized (this) {
			object = objects.get(number);
		}
		if (object == null)
			return false;
		if (!mainThread) {
			browser.post(() -> hand(rc, outcome(object, operation)));
			return true;
		}
		AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
			Object[] outcome = outcome(object, operation);
			new Thread(() -> hand(rc, outcome)).start();
			return null;
		});
		return true;
	}

	/** The operation's Java result and whether it is a JS exception's text. */
	private Object[] outcome(Scriptable object, Operation operation) {
		Context cx = enter();
		try {
			return new Object[] { toJava(operation.run(cx, object)), false };
		} catch (RhinoException e) {
			return new Object[] { e.details(), true };
		} catch (Exception e) {
			return new Object[] { e.toString(), true };
		} finally {
			Context.exit();
		}
	}

	interface Start {
		Object with(Object resumer) throws Exception;
	}

	/**
	 * Starts an asynchronous call of the program with a new resumer that names it, and serves the
	 * main thread until the call's answer comes: its result and whether that is an exception.
	 */
	Object[] await(Start start) throws Exception {
		Object resumer = toJSObject(Context.getCurrentContext().newObject(window));
		int number = (Integer) pointer.invoke(resumer);
		if (!(Boolean) start.with(resumer))
			throw ScriptRuntime.constructError("Error", "the program could not start the call");
		while (!answers.containsKey(number))
			browser.next(1000);
		return answers.remove(number);
	}

	private static void hand(Object rc, Object[] outcome) {
		try {
			((Boolean) outcome[1] ? current.setExceptionResult : current.setResult).invoke(rc, outcome[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// The browser's side of the program's natives, called from the JNI library.

	static Object getJSWindow(int document) throws Exception {
		Script script = current;
		return script.window == null || script.document != document ? null : script.toJava(script.window);
	}

	static boolean startCall(int object, Object rc, String name, Object[] args, boolean mainThread) {
		return current.start(object, rc, mainThread,
				(cx, o) -> ScriptableObject.callMethod(cx, o, name, current.toJS(args)));
	}

	static boolean startEval(int object, Object rc, String source, boolean mainThread) {
		return current.start(object, rc, mainThread, (cx, o) -> cx.evaluateString(o, source, "eval", 1, null));
	}

	static boolean getMemberN(int object, Object rc, String name, boolean mainThread) {
		return current.start(object, rc, mainThread, (cx, o) -> ScriptableObject.getProperty(o, name));
	}

	static boolean setMemberN(int object, Object rc, String name, Object value, boolean mainThread) {
		return current.start(object, rc, mainThread, (cx, o) -> {
			ScriptableObject.putProperty(o, name, current.toJS(value));
			return null;
		});
	}

	static boolean removeMemberN(int object, Object rc, String name, boolean mainThread) {
		return current.start(object, rc, mainThread, (cx, o) -> {
			ScriptableObject.deleteProperty(o, name);
			return null;
		});
	}

	static boolean getSlotN(int object, Object rc, int index, boolean mainThread) {
		return current.start(object, rc, mainThread, (cx, o) -> ScriptableObject.getProperty(o, index));
	}

	static boolean setSlotN(int object, Object rc, int index, Object value, boolean mainThread) {
		return current.start(object, rc, mainThread, (cx, o) -> {
			ScriptableObject.putProperty(o, index, current.toJS(value));
			return null;
		});
	}

	/** The answer to the call that the resumer names, from FindClassThread and InvocationThread. */
	static void answer(int resumer, Object result, boolean exception) {
		Script script = current;
		script.browser.post(() -> script.answers.put(resumer, new Object[] { result, exception }));
	}

	/** The answer from MethodLookupThread. */
	static void answer(int resumer, int result) {
		answer(resumer, result, false);
	}

	static void unProtect(int object) {
		Script script = current;
		synchronized (script) {
			Integer count = script.protections.get(object);
			if (count == null)
				return;
			if (count > 1)
				script.protections.put(object, count - 1);
			else
				script.forget(object);
		}
	}
}
