/*
 * Wraps a string-keyed map in a Serializable holder; serializing it succeeds only if the map and
 * its values are themselves serializable.
 */
package com.talrilia.functions;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SerializableMap implements Serializable {

    private Map<String, Object> myMap;

    public Map<String, Object> GetMap() {
        return myMap;
    }

    public void SetMap(Map<String, Object> map) {
        myMap = map;
    }

    /**
     * Replaces any map already held with a new HashMap containing only this entry.
     */
    public void SetMap(String key, Object map) {
        myMap = new HashMap<String, Object>();
        myMap.put(key, map);
    }

}
