package com.minelor.spartanwar.utils.gl;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Helpers for reading back what OpenGL has drawn.
 */
public class GraphicUtils {

    /**
     * Reads the w x h frame at (0, 0) from the current GL surface and returns it as an upright
     * ARGB_8888 bitmap. Call it on the GL thread. GL returns rows bottom-up in RGBA byte order,
     * so the rows are flipped and red and blue are swapped.
     */
    public static Bitmap savePixels(int w, int h, GL10 gl) {
        int[] glPixels = new int[w * h];
        IntBuffer buffer = IntBuffer.wrap(glPixels);
        buffer.position(0);
        gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);

        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Bitmap row y comes from GL row h-1-y; with h = 4, row 0 reads GL row 3.
            int src = (h - 1 - y) * w;
            int dst = y * w;
            for (int x = 0; x < w; x++) {
                // RGBA bytes read as a little-endian int are ABGR; swap R and B to get ARGB.
                int p = glPixels[src + x];
                // Example: bytes R=0x11 G=0x22 B=0x33 A=0xFF read as 0xFF332211 and become
                // 0xFF112233. The masks discard the sign bits that >> shifts in.
                argb[dst + x] = (p & 0xff00ff00) | ((p << 16) & 0x00ff0000) | ((p >> 16) & 0xff);
            }
        }
        return Bitmap.createBitmap(argb, w, h, Config.ARGB_8888);
    }
}
