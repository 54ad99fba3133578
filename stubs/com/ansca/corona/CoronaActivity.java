// Stand-in for the Corona engine's CoronaActivity (the engine is not to be had as a jar): it makes the runtime and its
// Lua state, gives a content view, registers itself with CoronaEnvironment and tells the runtime listeners of its life.
// It renders nothing.
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.naef.jnlua.LuaState;

import java.util.ArrayList;

public class CoronaActivity extends Activity {
	private CoronaRuntime runtime;

	public CoronaRuntime getRuntime() {
		return runtime;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new FrameLayout(this));
		runtime = new CoronaRuntime(new LuaState());
		CoronaEnvironment.activity = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (CoronaRuntimeListener l : new ArrayList<CoronaRuntimeListener>(CoronaEnvironment.listeners)) l.onResumed(runtime);
	}

	@Override
	protected void onPause() {
		for (CoronaRuntimeListener l : new ArrayList<CoronaRuntimeListener>(CoronaEnvironment.listeners)) l.onSuspended(runtime);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		for (CoronaRuntimeListener l : new ArrayList<CoronaRuntimeListener>(CoronaEnvironment.listeners)) l.onExiting(runtime);
		CoronaEnvironment.listeners.clear();
		if (CoronaEnvironment.activity == this) CoronaEnvironment.activity = null;
		super.onDestroy();
	}
}
