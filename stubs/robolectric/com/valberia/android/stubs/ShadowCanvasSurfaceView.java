/*
 * Host part: on a device a SurfaceView's holder lends a canvas over its surface; Robolectric's
 * holder lends none. This holder lends a canvas over a bitmap of the view's size, so drawing
 * into the surface runs as on a device. The surface's creation is still reported by the test,
 * playing the device's part. Registered in robolectric.properties.
 */
package com.valberia.android.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceView;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@Implements(SurfaceView.class)
public class ShadowCanvasSurfaceView extends ShadowSurfaceView {
	@RealObject
	private SurfaceView realView;

	public ShadowCanvasSurfaceView() {
		ReflectionHelpers.setField(ShadowSurfaceView.class, this, "fakeSurfaceHolder", new CanvasHolder());
	}

	public class CanvasHolder extends FakeSurfaceHolder {
		private Bitmap surface;

		@Override
		public Canvas lockCanvas() {
			int width = Math.max(1, realView.getWidth());
			int height = Math.max(1, realView.getHeight());
			if (surface == null || surface.getWidth() != width || surface.getHeight() != height) {
				surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
			return new Canvas(surface);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, realView.getWidth(), realView.getHeight());
		}
	}
}
