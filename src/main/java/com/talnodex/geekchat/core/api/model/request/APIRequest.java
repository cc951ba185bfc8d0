/*
 * Holds the parts of one call, made by Builder.build. The same metadata Bundle is passed to the
 * reply's parser and set on the response. This lets a listener match a reply with what it asked
 * for.
 */
package com.talnodex.geekchat.core.api.model.request;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One API call's path ids, parameters (the query of a GET, the JSON body otherwise) and the
 * metadata handed back on its response.
 */
public class APIRequest {
    private final String[] pathIds;
    private final Map<String, Object> params;
    private final Bundle metadata;

    APIRequest(Builder builder) {
        pathIds = builder.pathIds;
        // Params are copied, so setParam on the builder after build() does not change this
        // request. The pathIds array and the metadata Bundle are shared.
        params = new LinkedHashMap<String, Object>(builder.params);
        metadata = builder.metadata;
    }

    public String[] getPathIds() {
        return pathIds;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Bundle getMetadata() {
        return metadata;
    }

    public static class Builder {
        /**
         * Empty by default, so String.format fills nothing; paths with %s need ids set.
         */
        private String[] pathIds = new String[0];
        private final Map<String, Object> params = new LinkedHashMap<String, Object>();
        private Bundle metadata;

        public void setPathIds(String... pathIds) {
            this.pathIds = pathIds;
        }

        public void setMetadata(Bundle metadata) {
            this.metadata = metadata;
        }

        /**
         * LinkedHashMap keeps the first insertion order, so the query lists parameters in setter
         * order. Setting a name again replaces its value in place.
         */
        public void setParam(String name, Object value) {
            params.put(name, value);
        }

        public APIRequest build() {
            return new APIRequest(this);
        }
    }
}
