// Stand-in for the game engine's loader activity. The engine itself is a host and is not
// rebuilt: this only gives the activity, its engine view and the key listener hook.
package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public class LoaderActivity extends Activity {

	public static LoaderActivity m_Activity;

	// The engine's surface.
	public View m_View;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_Activity = this;
		m_View = new View(this);
		setContentView(m_View);
	}

	// The listener on top of LoaderAPI's stack sees each key first; true consumes the event.
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		View.OnKeyListener listener = LoaderAPI.s_KeyListeners.peek();
		if (listener != null && listener.onKey(m_View, event.getKeyCode(), event)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
