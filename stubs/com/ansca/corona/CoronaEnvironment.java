// Stand-in for the Corona engine's CoronaEnvironment: the current Corona activity, the documents folder and the runtime listeners.
package com.ansca.corona;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class CoronaEnvironment {
	static CoronaActivity activity;
	static final List<CoronaRuntimeListener> listeners = new ArrayList<CoronaRuntimeListener>();

	private CoronaEnvironment() {
	}

	public static CoronaActivity getCoronaActivity() {
		return activity;
	}

	public static Context getApplicationContext() {
		return activity == null ? null : activity.getApplicationContext();
	}

	public static File getDocumentsDirectory(Context context) {
		File dir = new File(context.getFilesDir(), "documents");
		dir.mkdirs();
		return dir;
	}

	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		listeners.add(listener);
	}
}
