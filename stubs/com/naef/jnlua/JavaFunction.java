// Stand-in for JNLua's JavaFunction (the Corona engine's Lua binding, not to be had as a jar): a Java function that Lua can call.
package com.naef.jnlua;

public interface JavaFunction {
	/** Called with its arguments at 1..n; returns how many results it left on top of the stack. */
	int invoke(LuaState L);
}
