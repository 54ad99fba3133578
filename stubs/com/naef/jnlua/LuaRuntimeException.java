// Stand-in for JNLua's LuaRuntimeException: the Lua error that a failed check raises.
package com.naef.jnlua;

public class LuaRuntimeException extends RuntimeException {
	public LuaRuntimeException(String msg) {
		super(msg);
	}
}
