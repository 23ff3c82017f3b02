package com.minelor.spartanwar.utils.network;

/**
 * How an ExtHttpConnection treats its response. The ordinal is the number the engine passes to
 * setRequestMode.
 */
public enum RequestMode {
    /** Response kept in memory; JSON bodies are AES-decrypted. */
    EXT_HTTP_MODE_NORMAL,
    /** Response written to the connection's local path. */
    EXT_HTTP_MODE_DOWNLOAD,
    /** Like NORMAL, but JSON bodies are read as plain UTF-8. */
    EXT_HTTP_MODE_NOT_ENCRYPT;

    /**
     * Maps the engine's number (0, 1, 2) to a mode; an unknown number gives EXT_HTTP_MODE_NORMAL,
     * the connection's default.
     */
    public static RequestMode valueOf(int value) {
        // Ordinals are the engine's numbers: reordering these values changes what each number
        // means.
        RequestMode[] modes = values();
        if (value >= 0 && value < modes.length) {
            // A negative or out-of-range number falls back to NORMAL rather than throwing.
            return modes[value];
        }
        return EXT_HTTP_MODE_NORMAL;
    }
}
