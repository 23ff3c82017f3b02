/*
 * Checks that starting the activity in GameTestCase unpacked the game's Lua data into the app
 * path, passed the app and document paths to the engine, and placed the GL view in the main
 * layout.
 */
package com.minelor.spartanwar;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.minelor.spartanwar.utils.system.DeviceInfo;

import java.io.File;

import org.junit.Test;

public class GameStartTest extends GameTestCase {
    @Test
    public void startUnzipsTheGameDataAndShowsTheGlView() {
        assertTrue(new File(DeviceInfo.getAppPath(), "config.lua").isFile());
        assertTrue(new File(DeviceInfo.getAppPath(), "scripts/main.lua").isFile());
        assertTrue(engineTold("GL2JNILib.setPaths(" + DeviceInfo.getAppPath() + ", " + DeviceInfo.getDocPath() + ")"));
        assertSame(activity.getMainLayout(), activity.glSurfaceView.getParent());
    }
}
