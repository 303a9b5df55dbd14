/*
 * Chooses one public method or constructor of a class to call, given arguments described by a
 * signature string with one character per argument. resolveMethod and resolveConstructor filter
 * candidates with isApplicable, then pass each survivor to addMethod or addConstructor. Those keep
 * a set of candidates that no other candidate beats, judged by computePreferred on per-argument
 * weights from getWeight. A result comes back only when exactly one candidate is left; no match or
 * a tie gives null. The static Class fields are loaded once and shared by every check.
 */
package com.opera;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

class LC3Resolver
{
	static Class jsobjectClass = null;
	static Class objectClass = null;
	static Class stringClass = null;
	static Class classClass = null;
	static Class doubleClass = null;
	static Class booleanClass = null;

	static
	{
		// JSObject is loaded first, so if it is absent the exception skips the other lookups and
		// all six fields stay null; equals(null) comparisons against them then fail instead of
		// throwing.
		try
		{
			jsobjectClass = Class.forName("netscape.javascript.JSObject");
			objectClass = Class.forName("java.lang.Object");
			stringClass = Class.forName("java.lang.String");
			classClass = Class.forName("java.lang.Class");
			doubleClass = Class.forName("java.lang.Double");
			booleanClass = Class.forName("java.lang.Boolean");
		}
		catch (ClassNotFoundException ex) { }
	}

	/**
	 * getMethods yields public methods, inherited ones included; with staticCall set, instance
	 * methods are skipped. typesig must have one character per parameter, and args, when not null,
	 * must be at least that long.
	 */
	static Method resolveMethod(Class objClass, String methodName, String typesig, Object[] args, boolean staticCall)
	{
		HashSet<Method> methodSet = new HashSet<Method>();

		Method[] mArray = objClass.getMethods();

		for (int i = 0; i < mArray.length; i++)
		{
			if (methodName.equals(mArray[i].getName()))
			{
				if ((!staticCall) || Modifier.isStatic(mArray[i].getModifiers()))
				{
					if (isApplicable(mArray[i].getParameterTypes(), typesig, args))
					{
						addMethod(methodSet, mArray[i], typesig, args);
					}
				}
			}
		}

		// An empty set or two or more surviving candidates mean no match or an ambiguous call, and
		// both return null.
		if (methodSet.size() == 1)
		{
			return methodSet.iterator().next();
		}
		else
		{
			return null;
		}
	}

	static Constructor resolveConstructor(Class objClass, String typesig, Object[] args, boolean staticCall)
	{
		HashSet<Constructor> conSet = new HashSet<Constructor>();

		Constructor[] cArray = objClass.getConstructors();

		for (int i = 0; i < cArray.length; i++)
		{
			if ((!staticCall) || Modifier.isStatic(cArray[i].getModifiers()))
			{
				if (isApplicable(cArray[i].getParameterTypes(), typesig, args))
				{
					addConstructor(conSet, cArray[i], typesig, args);
				}
			}
		}

		if (conSet.size() == 1)
		{
			return conSet.iterator().next();
		}
		else
		{
			return null;
		}
	}

	/**
	 * For each kept method, a negative result drops the kept method and a positive result discards
	 * the new one at once. Kept methods seen before that point may already be gone. Example: kept
	 * (int) and a new (double) for signature "n" score 6 against 10, so (int) is removed and
	 * (double) is added.
	 */
	private static void addMethod(HashSet<Method> methodSet, Method method, String typesig, Object[] args)
	{
		int preferred;
		Class[] params = method.getParameterTypes();
		Iterator<Method> iter = methodSet.iterator();
		Method m;
		Class[] pars;

		while (iter.hasNext())
		{
			m = iter.next();

			pars = m.getParameterTypes();
			preferred = computePreferred(params, pars, typesig, args);
			// the same parameters twice: one is a bridge for a covariant return type, and stands for the other
			if (Arrays.equals(params, pars))
			{
				// If the new method is the bridge, the kept one is preferred and the bridge is
				// never added. Otherwise a kept bridge is removed in favour of the new method.
				preferred = method.isBridge() ? 1 : -1;
			}
			// Zero means neither wins, so both stay, and the call later resolves to null unless
			// another candidate beats both.
			if (preferred < 0)
			{
				iter.remove();
			}
			else if (preferred > 0)
			{
				return;
			}
		}

		methodSet.add(method);
	}

	/**
	 * Same pruning as addMethod, without the bridge case.
	 */
	private static void addConstructor(HashSet<Constructor> conSet, Constructor constructor, String typesig, Object[] args)
	{
		int preferred;
		Class[] params = constructor.getParameterTypes();
		Iterator<Constructor> iter = conSet.iterator();
		Constructor c;
		Class[] pars;

		while (iter.hasNext())
		{
			c = iter.next();

			pars = c.getParameterTypes();
			preferred = computePreferred(params, pars, typesig, args);
			if (preferred < 0)
			{
				iter.remove();
			}
			else if (preferred > 0)
			{
				return;
			}
		}

		conSet.add(constructor);
	}

	/**
	 * Unknown signature characters accept any parameter type. With args null, 'j' and 'a' accept
	 * any type because there is no value to test.
	 */
	private static boolean isApplicable(Class[] paramTypes, String typesig, Object[] args)
	{
		// This length check also keeps typesig.charAt(i) and args[i] within range in the loop and
		// in computeWeightArray.
		if (paramTypes.length != typesig.length()) return false;

		for (int i = 0; i < paramTypes.length; i++)
		{
			switch (typesig.charAt(i))
			{
				case 'j':
					if (args != null)
					{
						// An argument that is already an instance of the parameter type passes.
						// Failing that, a String parameter passes, and so do the numeric
						// primitives and char. boolean is not in that list.
						if (!paramTypes[i].isInstance(args[i]))
						{
							if (!paramTypes[i].equals(stringClass))
							{
								if ((!paramTypes[i].equals(double.class)) &&
										(!paramTypes[i].equals(float.class)) &&
										(!paramTypes[i].equals(long.class)) &&
										(!paramTypes[i].equals(int.class)) &&
										(!paramTypes[i].equals(short.class)) &&
										(!paramTypes[i].equals(byte.class)) &&
										(!paramTypes[i].equals(char.class)))
								{
									return false;
								}
							}
						}
					}
					break;
				case 'a':
					if (args != null)
					{
						if (!paramTypes[i].isInstance(args[i]))
						{
							if (!paramTypes[i].equals(stringClass))
							{
								return false;
							}
						}
					}
					break;
				case 's':
					if (!paramTypes[i].equals(stringClass))
					{
						if ((!paramTypes[i].equals(objectClass)) &&
								(!paramTypes[i].equals(double.class)) &&
								(!paramTypes[i].equals(float.class)) &&
								(!paramTypes[i].equals(long.class)) &&
								(!paramTypes[i].equals(int.class)) &&
								(!paramTypes[i].equals(short.class)) &&
								(!paramTypes[i].equals(byte.class)) &&
								(!paramTypes[i].equals(char.class)))
						{
							return false;
						}
					}
					break;
				case 'n':
					if ((!paramTypes[i].equals(double.class)) &&
							(!paramTypes[i].equals(doubleClass)) &&
							(!paramTypes[i].equals(objectClass)) &&
							(!paramTypes[i].equals(float.class)) &&
							(!paramTypes[i].equals(long.class)) &&
							(!paramTypes[i].equals(int.class)) &&
							(!paramTypes[i].equals(short.class)) &&
							(!paramTypes[i].equals(byte.class)) &&
							(!paramTypes[i].equals(char.class)) &&
							(!paramTypes[i].equals(stringClass)))
					{
						return false;
					}
					break;
				case 'b':
					if ((!paramTypes[i].equals(boolean.class)) &&
							(!paramTypes[i].equals(booleanClass)) &&
							(!paramTypes[i].equals(objectClass)) &&
							(!paramTypes[i].equals(stringClass)))
					{
						return false;
					}
					break;
				case 'u':
					if ((!paramTypes[i].equals(objectClass)) &&
							(!paramTypes[i].equals(stringClass)))
					{
						return false;
					}
					break;
				case 'o':
					if ((!paramTypes[i].equals(jsobjectClass)) &&
							(!paramTypes[i].equals(objectClass)) &&
							(!paramTypes[i].equals(stringClass)) &&
							(!paramTypes[i].equals(double.class)) &&
							(!paramTypes[i].equals(float.class)) &&
							(!paramTypes[i].equals(long.class)) &&
							(!paramTypes[i].equals(int.class)) &&
							(!paramTypes[i].equals(short.class)) &&
							(!paramTypes[i].equals(byte.class)) &&
							(!paramTypes[i].equals(char.class)))
					{
						return false;
					}
					break;
				case 'z':
					// Only reference parameter types are accepted here.
					if (paramTypes[i].isPrimitive()) return false;
					break;
				case 'c':
					if ((!paramTypes[i].equals(classClass)) &&
							(!paramTypes[i].equals(jsobjectClass)) &&
							(!paramTypes[i].equals(objectClass)) &&
							(!paramTypes[i].equals(stringClass)))
					{
						return false;
					}
					break;
				case 'A':
					if ((!paramTypes[i].equals(jsobjectClass)) &&
							(!paramTypes[i].equals(objectClass)) &&
							(!paramTypes[i].equals(stringClass)) &&
							(!paramTypes[i].isArray()))
					{
						return false;
					}
					break;
			}
		}

		return true;
	}

	// Returns -1 if types1 is preferred, 1 if types2 is preferred, 0 if neither is.
	private static int computePreferred(Class[] types1, Class[] types2, String typesig, Object[] args)
	{
		// Both weight arrays have the same length, because isApplicable already matched each
		// parameter count to typesig.
		int[] weights1 = computeWeightArray(types1, typesig, args);
		int[] weights2 = computeWeightArray(types2, typesig, args);

		boolean prefer1 = false;
		boolean prefer2 = false;

		for (int i = 0; i < weights1.length; i++)
		{
			if (weights1[i] > weights2[i]) prefer1 = true;
			else if (weights1[i] < weights2[i]) prefer2 = true;
			else if ((typesig.charAt(i) == 'a') || (typesig.charAt(i) == 'j'))
			{
				// Weight 9 for 'a' and 'j' covers every parameter that is not String or a
				// primitive, so the tie is broken by specificity. Example: Number against Object
				// gives 9 and 9; Number is assignable to Object, so Number wins.
				if ((weights1[i] == 9) && (weights2[i] == 9))
				{
					if (!types1[i].equals(types2[i]))
					{
						if (types2[i].isAssignableFrom(types1[i]))
						{
							prefer1 = true;
						}
						else if (types1[i].isAssignableFrom(types2[i]))
						{
							prefer2 = true;
						}
					}
				}
			}
		}

		// A candidate must be better in at least one position and worse in none. Mixed results
		// give 0.
		if (prefer1 && (!prefer2)) return -1;
		else if ((!prefer1) && prefer2) return 1;
		else return 0;
	}

	private static int[] computeWeightArray(Class[] types, String typesig, Object[] args)
	{
		int n = types.length;
		int[] weights = new int[n];

		for (int i = 0; i < n; i++)
		{
			weights[i] = getWeight(types[i], typesig.charAt(i), args == null ? null : args[i]);
		}

		return weights;
	}

	/**
	 * A higher weight means a closer parameter match for that argument. The numbers are compared
	 * only with each other, per position.
	 */
	private static int getWeight(Class param, char type, Object arg)
	{
		switch (type)
		{
			case 'j':
				// A String parameter scores 8 only when the argument is not already a String. For
				// an actual String argument the chain falls through to 9, the score for a direct
				// reference match.
				if (param.equals(stringClass) && (!(arg instanceof String))) return 8;
				else if (param.equals(double.class)) return 7;
				else if (param.equals(float.class)) return 6;
				else if (param.equals(long.class)) return 5;
				else if (param.equals(int.class)) return 4;
				else if (param.equals(short.class)) return 3;
				else if (param.equals(char.class)) return 2;
				else if (param.equals(byte.class)) return 1;
				else return 9;
			case 'a':
				if (param.equals(stringClass)) return 1;
				else return 9;
			case 's':
				if (param.equals(stringClass)) return 4;
				else if (param.equals(objectClass)) return 3;
				else if (param.equals(char.class)) return 2;
				else return 1;
			case 'n':
				// Example for 'n': (double) scores 10 and (int) scores 6, so double is chosen.
				// String scores 2, just above any other reference type.
				if (param.equals(double.class)) return 10;
				else if (param.equals(doubleClass)) return 9;
				else if (param.equals(float.class)) return 8;
				else if (param.equals(long.class)) return 7;
				else if (param.equals(int.class)) return 6;
				else if (param.equals(short.class)) return 5;
				else if (param.equals(char.class)) return 4;
				else if (param.equals(byte.class)) return 3;
				else if (param.equals(stringClass)) return 2;
				else return 1;
			case 'b':
				if (param.equals(boolean.class)) return 4;
				else if (param.equals(booleanClass)) return 3;
				else if (param.equals(objectClass)) return 2;
				else return 1;
			case 'u':
				// 'u' and 'z' give every parameter the same weight, so those positions never
				// decide between candidates except through ties elsewhere.
				return 1;
			case 'o':
				if (param.equals(jsobjectClass)) return 10;
				else if (param.equals(objectClass)) return 9;
				else if (param.equals(stringClass)) return 8;
				else if (param.equals(double.class)) return 7;
				else if (param.equals(float.class)) return 6;
				else if (param.equals(long.class)) return 5;
				else if (param.equals(int.class)) return 4;
				else if (param.equals(short.class)) return 3;
				else if (param.equals(char.class)) return 2;
				else return 1;
			case 'z':
				return 1;
			case 'c':
				if (param.equals(classClass)) return 4;
				else if (param.equals(jsobjectClass)) return 3;
				else if (param.equals(objectClass)) return 2;
				else return 1;
			case 'A':
				if (param.isArray()) return 4;
				else if (param.equals(jsobjectClass)) return 3;
				else if (param.equals(objectClass)) return 2;
				else return 1;
		}

		// Unknown signature characters weigh 0 for every parameter, so such positions never decide
		// a preference.
		return 0;
	}
}
