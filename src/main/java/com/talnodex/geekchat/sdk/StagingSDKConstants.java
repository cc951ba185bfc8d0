/*
 * Keeps the community id and flags of SDKConstants but reads the REST and socket hosts from the
 * staging string resources.
 */
package com.talnodex.geekchat.sdk;

import com.talnodex.geekchat.core.R;

/**
 * SDK constants that point at the staging hosts.
 */
public class StagingSDKConstants extends SDKConstants {
    public StagingSDKConstants(String apiKey) {
        super(apiKey);
    }

    @Override
    public String getApiHost() {
        return getString(R.string.talkchain_staging_api_host);
    }

    @Override
    public String getApiSocketHost() {
        return getString(R.string.talkchain_staging_socket_host);
    }
}
