package com.tornelix.gw.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Replaces Robolectric's TabSpec shadow so that the framework's own TabSpec keeps a tab's intent. */
@Implements(TabHost.TabSpec.class)
public class FrameworkTabSpec {
}
