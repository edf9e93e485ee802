/*
 * Splits a text message into a start line and a map of headers keyed by upper-cased, trimmed
 * names. parse first resets state through clear and normalizes line endings. It keeps the first
 * line as the start line, then stores each "name: value" line until one yields an empty name.
 * getHeader looks names up exactly, so callers must pass upper-case names.
 */
package com.cynofen;

import java.util.HashMap;
import java.util.Map;

public class SsdpMessage {

    private String startLine = "";
    private Map<String, String> headers = new HashMap<>();

    public void parse(String message) {
        clear();
        if (message == null) {
            return;
        }
        // CRLF must be replaced before bare CR, or each CRLF would become two newlines and the
        // resulting empty line would end the headers early.
        message = message.replace("\r\n", "\n");
        message = message.replace("\r", "\n");
        String[] lines = message.split("\n");
        startLine = lines[0];
        for (int i = 1; i < lines.length; i++) {
            String name = getHeaderName(lines[i]);
            String value = getHeaderValue(lines[i]);
            if (name.length() == 0) {
                break;
            }
            headers.put(name, value);
        }
    }

    public void clear() {
        startLine = "";
        headers.clear();
    }

    private String getHeaderName(String line) {
        if (line == null) {
            return "";
        }
        int idx = line.indexOf(':');
        if (idx < 0) {
            return line;
        }
        return line.substring(0, idx).trim().toUpperCase();
    }

    private String getHeaderValue(String line) {
        if (line == null) {
            return "";
        }
        int idx = line.indexOf(':');
        if (idx < 0) {
            return "";
        }
        return line.substring(idx + 1).trim();
    }

    public String getHeader(String name) {
        return headers.get(name);
    }

}
