package com.quadaren.mobile;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the real TabHost and TabSpec run: Robolectric's own shadows of them find the TabWidget only
 * through an activity the view is already attached to (a fragment's view is not yet), and build
 * no tab indicators.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
