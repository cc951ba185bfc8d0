/*
 * Parses a reply's results array into typed items with a given item parser. It keeps the whole
 * reply as its own JSON and lets callers iterate the items directly.
 */
package com.talnodex.geekchat.core.api.model.response;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A reply holding a list under "results". */
public class ResponseList<T extends Response> extends Response implements Iterable<T> {
    /**
     * Filled once, in the constructor.
     */
    private final List<T> items = new ArrayList<T>();

    public ResponseList(JSONObject json, Parser<T> itemParser) throws JSONException {
        super(json);
        JSONArray results = json.optJSONArray("results");
        // A missing or non-array results field gives an empty list. An entry that is not an object
        // throws JSONException.
        for (int i = 0; results != null && i < results.length(); i++) {
            items.add(itemParser.parse(null, results.getJSONObject(i), null));
        }
    }

    /**
     * Adapts an item parser into a parser for the whole list, so list endpoints can reuse each
     * model's PARSER.
     */
    public static <T extends Response> Parser<ResponseList<T>> parser(final Parser<T> itemParser) {
        return (type, json, metadata) -> new ResponseList<T>(json, itemParser);
    }

    /**
     * Returns the list itself, so the caller's changes show up in iteration.
     */
    public List<T> getItems() {
        return items;
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }
}
