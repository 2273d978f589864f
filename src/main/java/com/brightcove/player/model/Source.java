package com.brightcove.player.model;

import java.util.Map;

/**
 * A source of a video: its properties, such as "url" and "headers" (a Map of HTTP headers).
 */
public class Source {
    private final Map<String, Object> properties;

    public Source(Map<String, Object> properties) {
        this.properties = properties;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public String getUrl() {
        return (String) properties.get("url");
    }
}
