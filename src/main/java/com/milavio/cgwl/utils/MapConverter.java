/*
 * Wraps the map it is given and keeps no copy, so setParameter and setParameters write into the
 * caller's own map. The numeric getters read a value as text and then parse it, which works
 * whether the map holds strings or numbers. A missing key gives null, not zero.
 */
package com.milavio.cgwl.utils;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Typed reads of a response's data map, whose values may be strings, numbers, maps or lists.
 */
public class MapConverter<T> implements Serializable {

    private Map<String, T> data;

    public MapConverter(Map<String, T> data) {
        this.data = data;
    }

    public void setData(Map<String, T> data) {
        this.data = data;
    }

    public void setParameter(String parameter, T obj) {
        // Throws if the wrapped map is null or does not allow put.
        data.put(parameter, obj);
    }

    public void setParameters(Map<String, T> parameters) {
        data.putAll(parameters);
    }

    public T getParameter(String parameter) {
        return data.get(parameter);
    }

    public T getParameter(String parameter, T defaultValue) {
        T value = data.get(parameter);
        // Only a missing key or a null value falls back; an empty string is returned as is.
        return value == null ? defaultValue : value;
    }

    private String text(String key) {
        T value = data.get(key);
        return value == null ? null : value.toString();
    }

    public Integer getInteger(String key) {
        String v = text(key);
        // The value goes through toString() and then valueOf, so a Double 3.0 in the map becomes
        // "3.0", which Integer.valueOf rejects with NumberFormatException.
        return v == null ? null : Integer.valueOf(v);
    }

    public Long getLong(String key) {
        String v = text(key);
        return v == null ? null : Long.valueOf(v);
    }

    public Float getFloat(String key) {
        String v = text(key);
        return v == null ? null : Float.valueOf(v);
    }

    public Double getDouble(String key) {
        String v = text(key);
        return v == null ? null : Double.valueOf(v);
    }

    public Byte getByte(String key) {
        String v = text(key);
        return v == null ? null : Byte.valueOf(v);
    }

    public String getString(String key) {
        return text(key);
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getMap(String key) {
        // Unchecked cast: a value that is not a Map fails here with ClassCastException, but wrong
        // key or value types only fail later, where they are read.
        return (Map<String, String>) data.get(key);
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, String>> getList(String key) {
        return (List<Map<String, String>>) data.get(key);
    }
}
