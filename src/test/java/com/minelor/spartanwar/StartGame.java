package com.minelor.spartanwar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;

/**
 * Starts the game under Robolectric (run by the README's start command, not by the test run):
 * waits for the game data to unzip, prints what the engine stand-in was told and writes a
 * screenshot of the window to target/screenshot.png.
 */
public class StartGame extends GameTestCase {
    @Test
    public void start() throws Exception {
        // The expected text must match the logged call exactly, including the ", " between the two
        // folders.
        engineTold("GL2JNILib.setPaths(" + com.minelor.spartanwar.utils.system.DeviceInfo.getAppPath() + ", "
                + com.minelor.spartanwar.utils.system.DeviceInfo.getDocPath() + ")");
        System.out.println("The game started. The engine stand-in was told:");
        for (String call : engineCalls()) {
            System.out.println("  " + call);
        }
        View window = activity.getWindow().getDecorView();
        // The decor view's laid-out size is used. A zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // FileOutputStream does not create the target folder, so it must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
