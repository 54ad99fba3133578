/*
 * Immutable value holding one media rendition's URL, MIME type and pixel size, as VastRequest
 * builds it from a MediaFile element.
 */
package com.nordelin.ads.vast;

import java.io.Serializable;
import java.net.URL;

/**
 * A VAST MediaFile: one rendition of the creative.
 */
public class MediaFile implements Serializable {

    private final URL url;
    private final String type;
    /**
     * Each is 0 when the element lacks that attribute, since VastRequest parses them with 0 as the
     * default.
     */
    private final int width, height;

    public MediaFile(URL url, String type, int width, int height) {
        this.url = url;
        this.type = type;
        this.width = width;
        this.height = height;
    }

    public URL getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
