/*
 * Helpers that turn request parameters into a string for a log entry. Form or query parameters are
 * serialized to JSON with Jackson. When there are none and the method is POST, the raw body is
 * copied by reflection out of Tomcat's internal input buffer. Serialization and reflection errors
 * are printed and yield an empty string.
 */
package com.brivitra.logsystem;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.connector.Request;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.tomcat.util.buf.ByteChunk;

public class LogUtils {

    /**
     * Shared mapper with default settings.
     */
    public static final ObjectMapper objectMapper = new ObjectMapper();

    public static final String toJson(Object obj) {
        // A null object gives the same empty string as a failed serialization.
        if (null == obj) {
            return "";
        }
        try {
            return objectMapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return "";
    }


    public static String readParams(HttpServletRequest httpServletRequest) {

        String requestParameters = "";

        Map<String, String[]> stringMap = httpServletRequest.getParameterMap();

        // Only an empty parameter map leads to the body: a GET with no query string gives "",
        // while a POST with a JSON body gives the body text.
        if (stringMap.size() < 1) {
            if ("POST".equalsIgnoreCase(httpServletRequest.getMethod())) {
                requestParameters = forceReadRequestBody(httpServletRequest);
            }
        } else {
            // Values are arrays, so ?a=1&a=2 becomes {"a":["1","2"]}.
            requestParameters = toJson(stringMap);
        }

        return requestParameters;
    }

    private static String forceReadRequestBody(HttpServletRequest request) {
        String bodyParameters = "";
        try {
            org.apache.catalina.connector.InputBuffer inputBuffer = null;
            Request r = null;
            // The facade keeps the connector Request in a private field named request; both
            // reflective reads bypass access checks.
            if (request instanceof org.apache.catalina.connector.RequestFacade) {
                r = (Request) FieldUtils.readField(request, "request", true);
            } else if (request instanceof org.apache.catalina.connector.Request) {
                r = (Request) request;
            }
            if (r != null) {
                inputBuffer = (org.apache.catalina.connector.InputBuffer) FieldUtils.readField(r, "inputBuffer", true);
            }
            // Any other request type, such as a wrapper, has no reachable buffer and yields an
            // empty string.
            if (inputBuffer == null) return bodyParameters;
            final ByteChunk byteChunk = (ByteChunk) FieldUtils.readField(inputBuffer, "bb", true);

            // Decoded one char per byte, so that indexes are offsets into the backing array.
            final String buffer = new String(byteChunk.getBuffer(), StandardCharsets.ISO_8859_1);
            // The body runs from after the first blank line for the request's content length, or up
            // to the first zero byte when that is unknown; for example, "...\r\n\r\na=1\0\0" gives "a=1".
            final int headerEnd = buffer.indexOf("\r\n\r\n");
            if (headerEnd != -1) {
                final int contentLength = request.getContentLength();
                // For example, a headerEnd of 100 and a content length of 7 copy bytes 104 to 110.
                final int length = contentLength < 0 ? buffer.indexOf(0) - headerEnd - 4 : contentLength;
                bodyParameters = new String(byteChunk.getBuffer(), headerEnd + 4, length, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Reflection, cast and range errors all end here, and the empty string is returned.
            e.printStackTrace();
        }
        return bodyParameters;
    }
}
