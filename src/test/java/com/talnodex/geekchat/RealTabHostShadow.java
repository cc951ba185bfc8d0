package com.talnodex.geekchat;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Replaces Robolectric's TabHost shadow, which fakes addTab, so that the real TabHost runs. */
@Implements(TabHost.class)
public class RealTabHostShadow {
}
