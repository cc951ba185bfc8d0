/* Stand-in for the AdBuddiz ad SDK (an ad service, not rebuilt): why an ad was not shown. */
package com.purplebrain2.adbuddiz.sdk;

public enum AdBuddizError {
    NO_MORE_AVAILABLE_ADS, NO_NETWORK_AVAILABLE
}
