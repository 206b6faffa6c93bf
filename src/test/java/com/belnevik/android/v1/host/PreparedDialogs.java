package com.belnevik.android.v1.host;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A managed dialog is prepared each time it is shown, as on a device; the host's own shadow
 * prepares it only when it is made, so a second server tip would show the first one's text.
 */
@Implements(Activity.class)
public class PreparedDialogs extends ShadowActivity {

	@RealObject
	private Activity activity;

	@Override
	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		Dialog made = getDialogById(id);
		if (made != null) {
			ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
					ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, made),
					ClassParameter.from(Bundle.class, args));
		}
		return super.showDialog(id, args);
	}
}
