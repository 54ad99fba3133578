// Stand-in for JNLua's LuaState (the Corona engine's Lua state, not to be had as a jar): a plain Java value stack
// (nil, boolean, number, string, table, function) with 1-based and negative indexes, a frame per call, a registry
// for ref/rawGet/unref, global tables, and a global "require" that loads a plug-in the Corona way
// (class <module>.LuaLoader, invoked with the module name at index 1).
package com.naef.jnlua;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LuaState {
	public static final int REGISTRYINDEX = -10000;

	private final ArrayList<Object> stack = new ArrayList<Object>();
	private int base = 0;
	private final Map<Integer, Object> registry = new HashMap<Integer, Object>();
	private int nextRef = 1;
	private final Map<Object, Object> globals = new HashMap<Object, Object>();
	private final Map<Object, Object> loaded = new HashMap<Object, Object>();

	public LuaState() {
		globals.put("require", new JavaFunction() {
			public int invoke(LuaState L) {
				String name = L.checkString(1);
				if (!loaded.containsKey(name)) {
					try {
						L.pushJavaFunction((JavaFunction) Class.forName(name + ".LuaLoader").newInstance());
					} catch (Exception e) {
						throw new LuaRuntimeException("module '" + name + "' not found: " + e);
					}
					L.pushString(name);
					L.call(1, 1);
					loaded.put(name, L.stack.remove(L.stack.size() - 1));
				}
				L.push(loaded.get(name));
				return 1;
			}
		});
	}

	private int abs(int index) {
		return index > 0 ? base + index - 1 : stack.size() + index;
	}

	private Object get(int index) {
		int i = abs(index);
		return i >= base && i < stack.size() ? stack.get(i) : null;
	}

	private void push(Object value) {
		stack.add(value);
	}

	public LuaType type(int index) {
		Object v = get(index);
		if (v == null) return LuaType.NIL;
		if (v instanceof Boolean) return LuaType.BOOLEAN;
		if (v instanceof Double) return LuaType.NUMBER;
		if (v instanceof String) return LuaType.STRING;
		if (v instanceof JavaFunction) return LuaType.FUNCTION;
		return LuaType.TABLE;
	}

	public int getTop() {
		return stack.size() - base;
	}

	public void pop(int n) {
		for (int i = 0; i < n; i++) stack.remove(stack.size() - 1);
	}

	public void pushValue(int index) {
		push(get(index));
	}

	public void pushBoolean(boolean b) {
		push(b);
	}

	public void pushNumber(double n) {
		push(n);
	}

	public void pushInteger(int n) {
		push((double) n);
	}

	public void pushString(String s) {
		push(s);
	}

	public void pushJavaFunction(JavaFunction f) {
		push(f);
	}

	public String toString(int index) {
		Object v = get(index);
		if (v instanceof Double) {
			double d = (Double) v;
			// Numbers are formatted by Java here, not with Lua's own number format.
			return d == Math.rint(d) && !Double.isInfinite(d) ? Long.toString((long) d) : Double.toString(d);
		}
		return v instanceof String ? (String) v : null;
	}

	public double toNumber(int index) {
		Object v = get(index);
		if (v instanceof Double) return (Double) v;
		try {
			return Double.parseDouble(((String) v).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public boolean toBoolean(int index) {
		Object v = get(index);
		return v != null && !Boolean.FALSE.equals(v);
	}

	public String checkString(int index) {
		String s = toString(index);
		if (s == null) throw badArgument(index, LuaType.STRING);
		return s;
	}

	public double checkNumber(int index) {
		LuaType t = type(index);
		if (t == LuaType.NUMBER) return toNumber(index);
		if (t == LuaType.STRING) {
			try {
				return Double.parseDouble(toString(index).trim());
			} catch (NumberFormatException e) {
				// falls through to the error
			}
		}
		throw badArgument(index, LuaType.NUMBER);
	}

	public void checkType(int index, LuaType type) {
		if (type(index) != type) throw badArgument(index, type);
	}

	private LuaRuntimeException badArgument(int index, LuaType expected) {
		return new LuaRuntimeException("bad argument #" + index + " (" + expected.name().toLowerCase()
				+ " expected, got " + type(index).name().toLowerCase() + ")");
	}

	/**
	 * The table index is ignored and one private registry is used, whereas JNLua stores in the
	 * table at index; rawGet and unref do the same.
	 */
	public int ref(int index) {
		Object v = stack.remove(stack.size() - 1);
		int key = nextRef++;
		registry.put(key, v);
		return key;
	}

	public void rawGet(int index, int key) {
		push(registry.get(key));
	}

	public void unref(int index, int key) {
		registry.remove(key);
	}

	public void getGlobal(String name) {
		push(globals.get(name));
	}

	/** Pushes t[key] of the table at index. */
	@SuppressWarnings("unchecked")
	public void getField(int index, String key) {
		Object t = get(index);
		if (!(t instanceof Map)) throw new LuaRuntimeException("attempt to index a " + type(index).name().toLowerCase() + " value");
		push(((Map<Object, Object>) t).get(key));
	}

	/** Creates or fills the global table moduleName with the functions under their names, and leaves it on the stack. */
	@SuppressWarnings("unchecked")
	public void register(String moduleName, NamedJavaFunction[] functions) {
		Map<Object, Object> table = (Map<Object, Object>) globals.get(moduleName);
		if (table == null) table = new HashMap<Object, Object>();
		for (NamedJavaFunction f : functions) table.put(f.getName(), f);
		globals.put(moduleName, table);
		loaded.put(moduleName, table);
		push(table);
	}

	/** Calls the function that stands below nargs arguments; it may be called again from inside a Java function. */
	public void call(int nargs, int nresults) {
		int funcAt = stack.size() - nargs - 1;
		if (funcAt < base) throw new LuaRuntimeException("stack underflow");
		Object f = stack.get(funcAt);
		if (!(f instanceof JavaFunction)) throw new LuaRuntimeException("attempt to call a " + (f == null ? "nil" : "non-function") + " value");
		int savedBase = base;
		base = funcAt + 1;
		ArrayList<Object> results = new ArrayList<Object>();
		try {
			int n = ((JavaFunction) f).invoke(this);
			for (int i = Math.max(base, stack.size() - n); i < stack.size(); i++) results.add(stack.get(i));
		} finally {
			while (stack.size() > funcAt) stack.remove(stack.size() - 1);
			base = savedBase;
		}
		int count = nresults < 0 ? results.size() : nresults;
		for (int i = 0; i < count; i++) push(i < results.size() ? results.get(i) : null);
	}
}
