package com.talnodex.geekchat;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Replaces Robolectric's TabHost shadow, which fakes addTab, so that the real TabHost runs. */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {
    /** Lets the real TabSpec keep its indicator. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpecShadow {
    }
}
