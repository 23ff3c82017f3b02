package com.minelor.spartanwar.utils.network;

/**
 * Expected format of an ExtHttpConnection's response. The ordinal is the number the engine
 * passes to setRequsetFormat.
 */
public enum RequestFormat {
    /** Not given: decided from the response's Content-Type. */
    EXT_HTTP_UNKNOWN,
    /**
     * Ordinals are the engine's numbers, so new values go only at the end.
     */
    EXT_HTTP_TEXT,
    EXT_HTTP_JSON,
    EXT_HTTP_BINARY;

    /**
     * Maps the engine's number (0..3) to a format; an unknown number gives EXT_HTTP_UNKNOWN, so
     * the format is taken from the Content-Type.
     */
    public static RequestFormat valueOf(int value) {
        RequestFormat[] formats = values();
        // A negative or out-of-range number falls back to EXT_HTTP_UNKNOWN rather than throwing.
        if (value >= 0 && value < formats.length) {
            return formats[value];
        }
        return EXT_HTTP_UNKNOWN;
    }
}
