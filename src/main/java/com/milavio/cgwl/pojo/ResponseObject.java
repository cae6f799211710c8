/*
 * Holds a server reply as a success code, a message and a data map, with typed lookups on the map
 * delegated to a MapConverter built over it. Jackson fills it through the no-argument constructor
 * and the setters. Callers such as the update check in CgwlService compare success with "0" and
 * then read fields like hasNew through getString.
 */
package com.milavio.cgwl.pojo;

import com.milavio.cgwl.utils.MapConverter;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ResponseObject implements Serializable {

    private static final long serialVersionUID = -2408588712560584163L;
    private String success;
    private String msg;
    /**
     * Insertion-ordered, so entries keep the order they were put in; it starts empty and is handed
     * to the converter when the object is built.
     */
    private Map<String, Object> data = new LinkedHashMap<String, Object>();
    private MapConverter<Object> converter = new MapConverter<Object>(data);

    public ResponseObject() {

    }

    public ResponseObject(String success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    /**
     * A null data argument keeps the empty default map and its converter in place instead of
     * replacing them.
     */
    public ResponseObject(String success, String msg,
                          Map<String, Object> data) {
        this(success, msg);
        if (data != null) {
            this.converter.setData(data);
            this.data = data;
        }
    }

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Map<String, Object> getData() {
        return data;
    }

    /**
     * Gives the map to the converter before storing it, so the typed getters and getData are given
     * the same map; whatever is passed here, null included, goes to both.
     */
    public void setData(Map<String, Object> data) {

        this.converter.setData(data);
        this.data = data;
    }

    public void setParameter(String parameter, Object obj) {
        this.converter.setParameter(parameter, obj);
    }

    public void setParameters(Map<String, Object> parameters) {
        this.converter.setParameters(parameters);

    }

    public Object getParameter(String parameter) {
        return this.converter.getParameter(parameter);
    }

    public Object getParameter(String parameter, Object defaultValue) {
        return this.converter.getParameter(parameter, defaultValue);
    }

    public Integer getInteger(String key) {
        return this.converter.getInteger(key);
    }

    public Long getLong(String key) {
        return this.converter.getLong(key);
    }

    public Float getFloat(String key) {
        return this.converter.getFloat(key);
    }

    public Double getDouble(String key) {
        return this.converter.getDouble(key);
    }

    public Byte getByte(String key) {
        return this.converter.getByte(key);
    }

    public String getString(String key) {
        return this.converter.getString(key);
    }

    public Map<String, String> getMap(String key){
        return this.converter.getMap(key);
    }

    public List<Map<String, String>> getList(String key){
        return this.converter.getList(key);
    }

}
