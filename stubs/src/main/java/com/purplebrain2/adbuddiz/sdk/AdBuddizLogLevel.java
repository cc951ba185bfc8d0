/* Stand-in for the AdBuddiz ad SDK (an ad service, not rebuilt): log levels. */
package com.purplebrain2.adbuddiz.sdk;

public enum AdBuddizLogLevel {
    Info, Error, Silent
}
