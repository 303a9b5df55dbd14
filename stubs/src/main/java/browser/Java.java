/*
 * Stand-in for the browser engine's side of JavaScript to Java: Java objects (applets among them),
 * arrays, classes and packages as page script sees them. Each access goes to the program's
 * MethodResolver as the browser calls it, with the document's URL as origin and its id as context:
 * fields through hasField, the getField* calls and LiveConnectPrivilegedActions.setField; methods
 * through hasMethod and findMethod, whose JNI-style signature names the overload that LC3Resolver
 * chose for the kinds of the arguments; classes through findClass; new through newObject. Calls that
 * the program answers asynchronously wait for the answer in Script.await.
 */
package browser;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

class Java extends ScriptableObject implements Wrapper {
	/** Type codes of MethodResolver.hasField and classToJSType. */
	private static final int NUMBER = 1, BOOLEAN = 2, JAVAARRAY = 4;

	final Script script;
	/** The object, or null for a class. */
	private final Object target;
	final Class<?> type;

	Java(Script script, Object target, Class<?> type) {
		super(script.window, null);
		this.script = script;
		this.target = target;
		this.type = type;
	}

	public String getClassName() {
		return "JavaObject";
	}

	public Object unwrap() {
		return target == null ? type : target;
	}

	private boolean isStatic() {
		return target == null;
	}

	/** Calls a static method of the program's class by name, as the browser does through JNI. */
	static Object program(String className, String name, Object... args) throws Exception {
		return Browser.invoke(Class.forName("com.opera." + className), name, args);
	}

	static Object resolver(String name, Object... args) throws Exception {
		return program("MethodResolver", name, args);
	}

	/** A Java exception as a JS error, with the text of its root cause as message. */
	static RuntimeException error(Throwable e) {
		if (e instanceof RhinoException)
			return (RhinoException) e;
		while (e.getCause() != null)
			e = e.getCause();
		return ScriptRuntime.constructError("Error", e.toString());
	}

	public Object get(String name, Scriptable start) {
		try {
			if (type.isArray() && name.equals("length"))
				return (double) Array.getLength(target);
			int field = (Integer) resolver("hasField", type, name, isStatic());
			if (field != 0)
				return read(name, field);
			Object[] methods = script.await(resumer -> resolver("hasMethod", type, name, isStatic(), resumer));
			if ((Integer) methods[0] == 0)
				return NOT_FOUND;
			return new LambdaFunction(script.window, name, 0, (cx, scope, self, args) -> call(name, args));
		} catch (Exception e) {
			throw error(e);
		}
	}

	public Object get(int index, Scriptable start) {
		try {
			return type.isArray() ? script.toJS(Array.get(target, index)) : NOT_FOUND;
		} catch (Exception e) {
			throw error(e);
		}
	}

	public boolean has(String name, Scriptable start) {
		try {
			return (Integer) resolver("hasField", type, name, isStatic()) != 0
					|| (Integer) resolver("hasMethod", type, name, isStatic()) != 0;
		} catch (Exception e) {
			throw error(e);
		}
	}

	private Object read(String name, int field) throws Exception {
		switch (field & 7) {
		case NUMBER:
			return resolver("getFieldDouble", type, name, target, script.origin, script.document);
		case BOOLEAN:
			return resolver("getFieldBoolean", type, name, target, script.origin, script.document);
		default:
			return script.toJS(resolver("getFieldObject", type, name, target, script.origin, script.document));
		}
	}

	public void put(String name, Scriptable start, Object value) {
		try {
			if ((Integer) resolver("hasField", type, name, isStatic()) == 0)
				throw ScriptRuntime.constructError("Error", type.getName() + " has no public field " + name);
			Field field = type.getField(name);
			Object converted = convert(value, field.getType());
			String signature = (String) resolver("getFieldTypeName", type, name, isStatic());
			if (converted != null && !field.getType().isPrimitive()
					&& !(Boolean) resolver("isAssignableFrom", signature, converted))
				throw ScriptRuntime.constructError("Error", "field " + name + " (" + signature + ") cannot take " + converted);
			program("LiveConnectPrivilegedActions", "setField", field, target, converted, script.origin, script.document);
		} catch (Exception e) {
			throw error(e);
		}
	}

	public Object getDefaultValue(Class<?> hint) {
		return isStatic() ? "[JavaClass " + type.getName() + "]" : call("toString", ScriptRuntime.emptyArgs);
	}

	/** Calls the method that findMethod picks for the arguments, on an InvocationThread of the program. */
	private Object call(String name, Object[] args) {
		try {
			String signature = signature(name, args);
			for (Method method : type.getMethods()) {
				if (method.getName().equals(name)
						&& signature.equals(resolver("makeSignature", method.getReturnType(), method.getParameterTypes()))) {
					Object[] converted = convert(args, method.getParameterTypes());
					Object[] answer = script.await(resumer -> resolver("invoke", target, method, converted, resumer,
							script.origin, script.document));
					if ((Boolean) answer[1])
						throw error((Throwable) answer[0]);
					return script.toJS(answer[0]);
				}
			}
			throw ScriptRuntime.constructError("Error", "no method " + signature);
		} catch (Exception e) {
			throw error(e);
		}
	}

	/**
	 * The JNI-style signature of the method, or the constructor for "<init>", that findMethod picks
	 * for the arguments: LC3Resolver reads a letter for the kind of each.
	 */
	String signature(String name, Object[] args) throws Exception {
		StringBuilder kinds = new StringBuilder();
		Object[] java = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			kinds.append(kind(args[i]));
			if (args[i] instanceof Wrapper)
				java[i] = ((Wrapper) args[i]).unwrap();
		}
		String signature = (String) resolver("findMethod", type, name, kinds.toString(), java,
				isStatic() && !name.equals("<init>"));
		if (signature == null)
			throw ScriptRuntime.constructError("Error", "no single " + (name.equals("<init>") ? "constructor" : "method " + name)
					+ " of " + type.getName() + " fits the arguments (" + kinds + ")");
		return signature;
	}

	private static char kind(Object value) throws Exception {
		if (value instanceof JavaClass)
			return 'c';
		if (value instanceof Java)
			return (Integer) resolver("classToJSType", ((Java) value).type) == JAVAARRAY ? 'a' : 'j';
		if (value == null)
			return 'z';
		if (Undefined.isUndefined(value))
			return 'u';
		if (value instanceof CharSequence)
			return 's';
		if (value instanceof Number)
			return 'n';
		if (value instanceof Boolean)
			return 'b';
		return value instanceof NativeArray ? 'A' : 'o';
	}

	Object[] convert(Object[] args, Class<?>[] types) throws Exception {
		Object[] result = new Object[types.length];
		for (int i = 0; i < types.length; i++)
			result[i] = convert(args[i], types[i]);
		return result;
	}

	/** A JS value converted to a parameter or field type. */
	private Object convert(Object value, Class<?> type) throws Exception {
		if (value instanceof Wrapper && type.isInstance(((Wrapper) value).unwrap()))
			return ((Wrapper) value).unwrap();
		if (value instanceof Scriptable && type.getName().equals("netscape.javascript.JSObject"))
			return script.toJSObject((Scriptable) value);
		if (value == null || Undefined.isUndefined(value))
			return null;
		if (type == boolean.class || type == Boolean.class)
			return ScriptRuntime.toBoolean(value);
		if (type == String.class)
			return ScriptRuntime.toString(value);
		if (type.isPrimitive() || type == Double.class)
			return number(ScriptRuntime.toNumber(value), type);
		if (type.isArray() && value instanceof NativeArray) {
			NativeArray array = (NativeArray) value;
			Object result = Array.newInstance(type.getComponentType(), (int) array.getLength());
			for (int i = 0; i < array.getLength(); i++)
				Array.set(result, i, convert(array.get(i, array), type.getComponentType()));
			return result;
		}
		return script.toJava(value);
	}

	private static Object number(double value, Class<?> type) {
		if (type == int.class)
			return (int) value;
		if (type == long.class)
			return (long) value;
		if (type == short.class)
			return (short) value;
		if (type == byte.class)
			return (byte) value;
		if (type == char.class)
			return (char) value;
		if (type == float.class)
			return (float) value;
		return value;
	}

	/** A Java class: its static fields and methods, and new. */
	static class JavaClass extends Java implements Function {
		JavaClass(Script script, Class<?> type) {
			super(script, null, type);
		}

		public String getClassName() {
			return "JavaClass";
		}

		public Object call(Context cx, Scriptable scope, Scriptable self, Object[] args) {
			return construct(cx, scope, args);
		}

		/** Makes an object with the constructor that findMethod picks, through the program's newObject. */
		public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
			try {
				String signature = signature("<init>", args);
				for (Constructor<?> constructor : type.getConstructors()) {
					if (signature.equals(resolver("makeSignature", null, constructor.getParameterTypes()))) {
						Object made = resolver("newObject", constructor, convert(args, constructor.getParameterTypes()),
								script.origin, script.document);
						return new Java(script, made, made.getClass());
					}
				}
				throw ScriptRuntime.constructError("Error", "no constructor " + signature);
			} catch (Exception e) {
				throw error(e);
			}
		}
	}

	/** A package of Packages or java: a member is the class that findClass finds, else a package. */
	static class Package extends ScriptableObject {
		private final Script script;
		/** The name in slash form, or empty for Packages. */
		private final String name;

		Package(Script script, String name) {
			super(script.window, null);
			this.script = script;
			this.name = name;
		}

		public String getClassName() {
			return "JavaPackage";
		}

		public Object get(String member, Scriptable start) {
			String full = name.isEmpty() ? member : name + "/" + member;
			try {
				Object[] found = script.await(resumer -> resolver("findClass", full, resumer, script.origin, script.document));
				return found[0] == null ? new Package(script, full) : new JavaClass(script, (Class<?>) found[0]);
			} catch (Exception e) {
				throw error(e);
			}
		}

		public Object getDefaultValue(Class<?> hint) {
			return "[JavaPackage " + name.replace('/', '.') + "]";
		}
	}
}
