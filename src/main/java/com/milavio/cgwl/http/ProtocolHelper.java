/*
 * Parses server JSON with Jackson: parserRes binds a response body to ResponseObject and rewraps
 * any failure with the cause kept, while parserMap reads JSON into a plain Map and lets errors
 * propagate.
 */
package com.milavio.cgwl.http;

import com.milavio.cgwl.pojo.ResponseObject;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Json解析辅助类
 */
public class ProtocolHelper {

    private static ObjectMapper mapper;

    /**
     * Nothing assigns mapper, so each call creates and returns a new ObjectMapper.
     */
    private static ObjectMapper getMapper() {
        return mapper == null ? new ObjectMapper() : mapper;
    }

    public static ResponseObject parserRes(String res) throws Exception {
        ResponseObject baseResponse = null;
        try {
            baseResponse = getMapper().readValue(res, new TypeReference<ResponseObject>() {
            });
        } catch (Exception e) {
            throw new Exception("解析相应的json出错", e);
        }
        return baseResponse;
    }

    public static Map parserMap(String json) throws Exception {
        return  getMapper().readValue(json, Map.class);
    }

}
