package com.tornelix.gw.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Replaces Robolectric's TabHost shadow so that the framework's own code starts a tab's intent. */
@Implements(TabHost.class)
public class FrameworkTabHost extends ShadowViewGroup {
}
