package com.ralleren.tvslide4droid.host;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's SurfaceView: as on a device, its holder has a Surface the size of the view (Robolectric's
 * own holder gives none); nothing is drawn on it. Registered for every test in robolectric.properties, with
 * {@link GL} for GLSurfaceView (Robolectric's own shadow of it can't stand beside this one).
 */
@Implements(SurfaceView.class)
public class ShadowDeviceSurfaceView extends ShadowSurfaceView {

	private final Holder holder = new Holder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder() {
		return holder;
	}

	private class Holder extends FakeSurfaceHolder {
		private Surface surface;

		@Override
		public synchronized Surface getSurface() {
			if (surface == null)
				surface = new Surface(new SurfaceTexture(0));
			return surface;
		}

		@Override
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, realView.getWidth(), realView.getHeight());
		}
	}

	/** GLSurfaceView, as Robolectric's own shadow has it: pausing and resuming its GL thread do nothing. */
	@Implements(GLSurfaceView.class)
	public static class GL extends ShadowDeviceSurfaceView {
		@Implementation
		protected void onPause() {
		}

		@Implementation
		protected void onResume() {
		}
	}
}
