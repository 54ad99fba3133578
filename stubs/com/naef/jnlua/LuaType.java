// Stand-in for JNLua's LuaType: the types of the values that the stand-in LuaState holds.
package com.naef.jnlua;

/**
 * Unlike JNLua, lacks LIGHTUSERDATA, USERDATA and THREAD.
 */
public enum LuaType {
	NIL, BOOLEAN, NUMBER, STRING, TABLE, FUNCTION
}
