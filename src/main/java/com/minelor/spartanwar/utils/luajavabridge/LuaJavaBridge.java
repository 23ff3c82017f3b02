/*
 * Native entry points that call a Lua function, by id or global name, with one string, and retain
 * or release Lua function ids.
 */
package com.minelor.spartanwar.utils.luajavabridge;

public class LuaJavaBridge {

    public static native int callLuaFunctionWithString(int luaFunctionId, String message);

    public static native int callLuaGlobalFunctionWithString(String functionName, String message);

    public static native int retainLuaFunction(int luaFunctionId);

    public static native int releaseLuaFunction(int luaFunctionId);
}
