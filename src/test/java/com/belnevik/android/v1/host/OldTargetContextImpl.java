package com.belnevik.android.v1.host;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Implicit service intents are refused only from targetSdk 21 on, as on a device; the app
 * targets 8 and stops its location service by action.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class OldTargetContextImpl extends ShadowContextImpl {

	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
			super.validateServiceIntent(service);
		}
	}
}
