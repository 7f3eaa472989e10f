// Stand-in for the cocos2d-x engine's GL view: a plain GLSurfaceView with no renderer.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	private boolean mMultipleTouchEnabled = true;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
	}

	public boolean isMultipleTouchEnabled() {
		return mMultipleTouchEnabled;
	}

	public void setMultipleTouchEnabled(boolean multipleTouchEnabled) {
		mMultipleTouchEnabled = multipleTouchEnabled;
	}
}
