package com.instagram.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Test stand-in for a host data model: its properties sit in one store behind a method taking the
 * property name's hash, the shape IgModels reads.
 */
public class HostModel {
    private final Map<Integer, Object> values = new HashMap<>();

    public HostModel put(String property, Object value) {
        values.put(property.hashCode(), value);
        return this;
    }

    public Object value(int hash) {
        return values.get(hash);
    }
}
