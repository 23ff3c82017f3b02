package com.minelor.spartanwar.thirdparty.sdk;

import com.minelor.spartanwar.utils.common.CommonUtils;
import com.minelor.spartanwar.utils.luajavabridge.LuaJavaBridge;

/**
 * Passes SDK results back to the Lua side.
 */
public class FacebookSdkUtil {

    /**
     * Queues a call of the global Lua function name with message on the GL thread, where the
     * Lua state lives. Nothing runs if the GL view is not there yet.
     */
    public static void fbCallBackFunction(final String name, final String message) {
        // Returns at once; the Lua function runs later, and its outcome is not seen here.
        CommonUtils.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                LuaJavaBridge.callLuaGlobalFunctionWithString(name, message);
            }
        });
    }
}
