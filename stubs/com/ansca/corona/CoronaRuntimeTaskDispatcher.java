// Stand-in for the Corona engine's CoronaRuntimeTaskDispatcher: a task sent here runs later on the runtime's
// thread (the main looper here), after the Lua function that sent it has returned.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher {
	private final CoronaRuntime runtime;

	public CoronaRuntimeTaskDispatcher(LuaState luaState) {
		runtime = new CoronaRuntime(luaState);
	}

	public boolean send(final CoronaRuntimeTask task) {
		return new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				task.executeUsing(runtime);
			}
		});
	}
}
