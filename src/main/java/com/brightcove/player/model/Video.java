package com.brightcove.player.model;

import java.util.Map;

/**
 * A video: its properties, such as "pubId" and "headers" (a Map of HTTP headers).
 */
public class Video {
    private final Map<String, Object> properties;

    public Video(Map<String, Object> properties) {
        this.properties = properties;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public String getStringProperty(String key) {
        Object value = properties.get(key);
        return value instanceof String ? (String) value : null;
    }
}
