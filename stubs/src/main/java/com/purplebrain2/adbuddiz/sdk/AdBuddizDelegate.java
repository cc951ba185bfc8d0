/* Stand-in for the AdBuddiz ad SDK (an ad service, not rebuilt): its delegate. */
package com.purplebrain2.adbuddiz.sdk;

public interface AdBuddizDelegate {
    void didCacheAd();

    void didShowAd();

    void didFailToShowAd(AdBuddizError error);

    void didClick();

    void didHideAd();
}
