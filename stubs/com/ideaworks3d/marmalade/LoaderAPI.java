// Stand-in for the game engine's loader API. The engine itself is a host and is not rebuilt:
// this only gives the trace and the key listener stack that the app calls.
package com.ideaworks3d.marmalade;

import android.util.Log;
import android.view.View;

import java.util.ArrayDeque;

public class LoaderAPI {

	private static final String TAG = "LoaderAPI";

	static final ArrayDeque<View.OnKeyListener> s_KeyListeners = new ArrayDeque<View.OnKeyListener>();

	public static void trace(String message) {
		Log.i(TAG, message);
	}

	public static void pushKeyListener(View.OnKeyListener listener) {
		s_KeyListeners.push(listener);
	}

	public static void popKeyListener() {
		s_KeyListeners.poll();
	}
}
