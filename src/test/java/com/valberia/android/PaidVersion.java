package com.valberia.android;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test-only switch to the paid version: with this shadow (@Config(shadows = PaidVersion.class))
 * the paid switches R.bool.push and R.bool.multiview read true. The app itself never has it.
 */
@Implements(Resources.class)
public class PaidVersion extends ShadowResources {
	@RealObject
	private Resources paidResources;

	@Implementation
	protected boolean getBoolean(int id) {
		if (id == R.bool.push || id == R.bool.multiview) {
			return true;
		}
		return reflector(ResourcesReflector.class, paidResources).getBoolean(id);
	}

	@ForType(Resources.class)
	interface ResourcesReflector {
		@Direct
		boolean getBoolean(int id);
	}
}
