/*
 * Stand-in for the game's native engine and renderer, which are not available here.
 *
 * Every native method declared by the Java side has a plain JNI function below. Each one
 * logs its call through android.util.Log.i under the tag "GameEngine" as
 * "Class.method(arg1, arg2, ...)" and returns a plain value. Nothing is drawn, no script
 * runs and no state is kept except the extra context count.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define LOG_TAG "GameEngine"

typedef struct {
    char *p;
    size_t len;
    size_t cap;
} Buf;

static void buf_add(Buf *b, const char *fmt, ...)
{
    va_list ap;
    int n;
    char *np;

    if (b->p == NULL)
        return;
    va_start(ap, fmt);
    n = vsnprintf(b->p + b->len, b->cap - b->len, fmt, ap);
    va_end(ap);
    if (n < 0)
        return;
    if ((size_t)n >= b->cap - b->len) {
        b->cap = b->len + (size_t)n + 256;
        np = realloc(b->p, b->cap);
        if (np == NULL) {
            free(b->p);
            b->p = NULL;
            return;
        }
        b->p = np;
        va_start(ap, fmt);
        vsnprintf(b->p + b->len, b->cap - b->len, fmt, ap);
        va_end(ap);
    }
    b->len += (size_t)n;
}

/* Shortest form that reads back as the same float; fixed notation for ordinary magnitudes. */
static void buf_add_float(Buf *b, double v)
{
    char s[64];
    double mag = v < 0 ? -v : v;
    int fixed = mag == 0 || (mag >= 1e-3 && mag < 1e7);
    int prec;

    for (prec = 1; prec < 17; prec++) {
        snprintf(s, sizeof(s), fixed ? "%.*f" : "%.*g", prec, v);
        if ((float)strtod(s, NULL) == (float)v)
            break;
    }
    if (strpbrk(s, ".eni") == NULL)
        strcat(s, ".0");
    buf_add(b, "%s", s);
}

static void buf_add_string(JNIEnv *env, Buf *b, jstring str)
{
    const char *s;

    if (str == NULL) {
        buf_add(b, "null");
        return;
    }
    s = (*env)->GetStringUTFChars(env, str, NULL);
    if (s == NULL) {
        (*env)->ExceptionClear(env);
        buf_add(b, "?");
        return;
    }
    buf_add(b, "%s", s);
    (*env)->ReleaseStringUTFChars(env, str, s);
}

static void log_line(JNIEnv *env, const char *msg)
{
    jclass log;
    jmethodID mid;
    jstring tag;
    jstring text;

    log = (*env)->FindClass(env, "android/util/Log");
    mid = log ? (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I") : NULL;
    tag = mid ? (*env)->NewStringUTF(env, LOG_TAG) : NULL;
    text = tag ? (*env)->NewStringUTF(env, msg) : NULL;
    if (text != NULL)
        (*env)->CallStaticIntMethod(env, log, mid, tag, text);
    if (text == NULL || (*env)->ExceptionCheck(env)) {
        /* No usable android.util.Log (e.g. a plain JVM): fall back to stderr. */
        (*env)->ExceptionClear(env);
        fprintf(stderr, "I/%s: %s\n", LOG_TAG, msg);
    }
    if (text != NULL)
        (*env)->DeleteLocalRef(env, text);
    if (tag != NULL)
        (*env)->DeleteLocalRef(env, tag);
    if (log != NULL)
        (*env)->DeleteLocalRef(env, log);
}

/*
 * Logs "call(arg, ...)". Each character of types names one argument:
 * i = jint, j = jlong, f = jfloat, z = jboolean, s = jstring, b = jbyteArray, o = other object.
 */
static void log_call(JNIEnv *env, const char *call, const char *types, ...)
{
    va_list ap;
    Buf b;
    const char *t;
    jobject obj;

    b.len = 0;
    b.cap = 256;
    b.p = malloc(b.cap);
    buf_add(&b, "%s(", call);
    va_start(ap, types);
    for (t = types; *t != '\0'; t++) {
        if (t != types)
            buf_add(&b, ", ");
        switch (*t) {
        case 'i':
            buf_add(&b, "%d", (int)va_arg(ap, jint));
            break;
        case 'j':
            buf_add(&b, "%lld", (long long)va_arg(ap, jlong));
            break;
        case 'f':
            buf_add_float(&b, va_arg(ap, double));
            break;
        case 'z':
            buf_add(&b, "%s", va_arg(ap, int) ? "true" : "false");
            break;
        case 's':
            buf_add_string(env, &b, va_arg(ap, jstring));
            break;
        case 'b':
            obj = va_arg(ap, jobject);
            if (obj == NULL)
                buf_add(&b, "null");
            else
                buf_add(&b, "byte[%d]", (int)(*env)->GetArrayLength(env, (jarray)obj));
            break;
        default:
            obj = va_arg(ap, jobject);
            buf_add(&b, "%s", obj == NULL ? "null" : "obj");
            break;
        }
    }
    va_end(ap);
    buf_add(&b, ")");
    if (b.p != NULL)
        log_line(env, b.p);
    free(b.p);
}

/* ---- gl.GL2JNILib (static) ---- */

static jint num_extra_context = 0;

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_gl_GL2JNILib_init(JNIEnv *env, jclass cls)
{
    log_call(env, "GL2JNILib.init", "");
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_gl_GL2JNILib_initGL(JNIEnv *env, jclass cls)
{
    log_call(env, "GL2JNILib.initGL", "");
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_gl_GL2JNILib_resize(JNIEnv *env, jclass cls, jint width, jint height)
{
    log_call(env, "GL2JNILib.resize", "ii", width, height);
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_gl_GL2JNILib_step(JNIEnv *env, jclass cls)
{
    log_call(env, "GL2JNILib.step", "");
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_gl_GL2JNILib_touchEvent(JNIEnv *env, jclass cls, jint action, jint pid, jint x, jint y)
{
    log_call(env, "GL2JNILib.touchEvent", "iiii", action, pid, x, y);
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_gl_GL2JNILib_stateChanged(JNIEnv *env, jclass cls, jboolean active)
{
    log_call(env, "GL2JNILib.stateChanged", "z", active);
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_gl_GL2JNILib_setPaths(JNIEnv *env, jclass cls, jstring apppath, jstring docpath)
{
    log_call(env, "GL2JNILib.setPaths", "ss", apppath, docpath);
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_gl_GL2JNILib_setNumExtraContext(JNIEnv *env, jclass cls, jint num)
{
    log_call(env, "GL2JNILib.setNumExtraContext", "i", num);
    num_extra_context = num;
}

JNIEXPORT jint JNICALL Java_com_minelor_spartanwar_utils_gl_GL2JNILib_getNumExtraContext(JNIEnv *env, jclass cls)
{
    log_call(env, "GL2JNILib.getNumExtraContext", "");
    return num_extra_context;
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_gl_GL2JNILib_destroy(JNIEnv *env, jclass cls)
{
    log_call(env, "GL2JNILib.destroy", "");
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_gl_GL2JNILib_getViewSettings(JNIEnv *env, jclass cls)
{
    log_call(env, "GL2JNILib.getViewSettings", "");
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_gl_GL2JNILib_accelerometerEvent(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z)
{
    log_call(env, "GL2JNILib.accelerometerEvent", "fff", x, y, z);
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_gl_GL2JNILib_orientationChanged(JNIEnv *env, jclass cls, jint orientation)
{
    log_call(env, "GL2JNILib.orientationChanged", "i", orientation);
}

/* ---- notification.NotificationUtils (static) ---- */

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_notification_NotificationUtils_initJNI(JNIEnv *env, jclass cls)
{
    log_call(env, "NotificationUtils.initJNI", "");
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_notification_NotificationUtils_releaseJNI(JNIEnv *env, jclass cls)
{
    log_call(env, "NotificationUtils.releaseJNI", "");
}

/* ---- luajavabridge.LuaJavaBridge (static) ---- */

JNIEXPORT jint JNICALL Java_com_minelor_spartanwar_utils_luajavabridge_LuaJavaBridge_callLuaFunctionWithString(JNIEnv *env, jclass cls, jint luaFunctionId, jstring message)
{
    log_call(env, "LuaJavaBridge.callLuaFunctionWithString", "is", luaFunctionId, message);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_minelor_spartanwar_utils_luajavabridge_LuaJavaBridge_callLuaGlobalFunctionWithString(JNIEnv *env, jclass cls, jstring functionName, jstring message)
{
    log_call(env, "LuaJavaBridge.callLuaGlobalFunctionWithString", "ss", functionName, message);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_minelor_spartanwar_utils_luajavabridge_LuaJavaBridge_retainLuaFunction(JNIEnv *env, jclass cls, jint luaFunctionId)
{
    log_call(env, "LuaJavaBridge.retainLuaFunction", "i", luaFunctionId);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_minelor_spartanwar_utils_luajavabridge_LuaJavaBridge_releaseLuaFunction(JNIEnv *env, jclass cls, jint luaFunctionId)
{
    log_call(env, "LuaJavaBridge.releaseLuaFunction", "i", luaFunctionId);
    return 0;
}

/* ---- network.NetUtils (static) ---- */

/* Returns the system property "engine.aes.key", or NULL when it is not set. */
JNIEXPORT jstring JNICALL Java_com_minelor_spartanwar_utils_network_NetUtils_fuck(JNIEnv *env, jclass cls)
{
    jclass sys;
    jmethodID mid;
    jstring name;
    jstring value = NULL;

    log_call(env, "NetUtils.fuck", "");
    sys = (*env)->FindClass(env, "java/lang/System");
    mid = sys ? (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
    name = mid ? (*env)->NewStringUTF(env, "engine.aes.key") : NULL;
    if (name != NULL)
        value = (jstring)(*env)->CallStaticObjectMethod(env, sys, mid, name);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        value = NULL;
    }
    if (name != NULL)
        (*env)->DeleteLocalRef(env, name);
    if (sys != NULL)
        (*env)->DeleteLocalRef(env, sys);
    return value;
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_network_NetUtils_initJNI(JNIEnv *env, jclass cls)
{
    log_call(env, "NetUtils.initJNI", "");
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_network_NetUtils_releaseJNI(JNIEnv *env, jclass cls)
{
    log_call(env, "NetUtils.releaseJNI", "");
}

/* ---- network.ExtHttpConnection (initJNI/releaseJNI static, the rest instance) ---- */

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_network_ExtHttpConnection_initJNI(JNIEnv *env, jclass cls)
{
    log_call(env, "ExtHttpConnection.initJNI", "");
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_network_ExtHttpConnection_releaseJNI(JNIEnv *env, jclass cls)
{
    log_call(env, "ExtHttpConnection.releaseJNI", "");
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_network_ExtHttpConnection_jniCallLuaAuthCallback(JNIEnv *env, jobject self)
{
    log_call(env, "ExtHttpConnection.jniCallLuaAuthCallback", "");
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_network_ExtHttpConnection_jniCallLuaProgressCallback(JNIEnv *env, jobject self, jfloat progressPercent, jbyteArray bufferData)
{
    log_call(env, "ExtHttpConnection.jniCallLuaProgressCallback", "fb", progressPercent, bufferData);
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_network_ExtHttpConnection_jniCallLuaJsonCallback(JNIEnv *env, jobject self, jint statusCode, jstring json)
{
    log_call(env, "ExtHttpConnection.jniCallLuaJsonCallback", "is", statusCode, json);
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_network_ExtHttpConnection_jniCallLuaTextCallback(JNIEnv *env, jobject self, jint statusCode, jstring text)
{
    log_call(env, "ExtHttpConnection.jniCallLuaTextCallback", "is", statusCode, text);
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_network_ExtHttpConnection_jniCallLuaBinaryCallback(JNIEnv *env, jobject self, jint statusCode, jbyteArray contentData)
{
    log_call(env, "ExtHttpConnection.jniCallLuaBinaryCallback", "ib", statusCode, contentData);
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_network_ExtHttpConnection_jniCallLuaDownloadCallback(JNIEnv *env, jobject self, jint statusCode, jstring localPath)
{
    log_call(env, "ExtHttpConnection.jniCallLuaDownloadCallback", "is", statusCode, localPath);
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_network_ExtHttpConnection_jniCallLuaErrorCallback(JNIEnv *env, jobject self, jint statusCode, jstring errorMsg)
{
    log_call(env, "ExtHttpConnection.jniCallLuaErrorCallback", "is", statusCode, errorMsg);
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_network_ExtHttpConnection_jniLuaLError(JNIEnv *env, jobject self, jstring errorMsg)
{
    log_call(env, "ExtHttpConnection.jniLuaLError", "s", errorMsg);
}

/* ---- common.CommonUtils (static) ---- */

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_common_CommonUtils_callLuaOnAlertViewCanceled(JNIEnv *env, jclass cls, jint tag)
{
    log_call(env, "CommonUtils.callLuaOnAlertViewCanceled", "i", tag);
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_common_CommonUtils_callLuaOnPause(JNIEnv *env, jclass cls)
{
    log_call(env, "CommonUtils.callLuaOnPause", "");
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_common_CommonUtils_callLuaOnResume(JNIEnv *env, jclass cls)
{
    log_call(env, "CommonUtils.callLuaOnResume", "");
}

JNIEXPORT jboolean JNICALL Java_com_minelor_spartanwar_utils_common_CommonUtils_backKeyPressed(JNIEnv *env, jclass cls)
{
    log_call(env, "CommonUtils.backKeyPressed", "");
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_common_CommonUtils_callLuaHandleWebViewURL(JNIEnv *env, jclass cls, jstring url)
{
    log_call(env, "CommonUtils.callLuaHandleWebViewURL", "s", url);
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_common_CommonUtils_initJNI(JNIEnv *env, jclass cls)
{
    log_call(env, "CommonUtils.initJNI", "");
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_common_CommonUtils_releaseJNI(JNIEnv *env, jclass cls)
{
    log_call(env, "CommonUtils.releaseJNI", "");
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_common_CommonUtils_initWebviewJNI(JNIEnv *env, jclass cls)
{
    log_call(env, "CommonUtils.initWebviewJNI", "");
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_common_CommonUtils_releaseWebviewJNI(JNIEnv *env, jclass cls)
{
    log_call(env, "CommonUtils.releaseWebviewJNI", "");
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_common_CommonUtils_restartGame(JNIEnv *env, jclass cls)
{
    log_call(env, "CommonUtils.restartGame", "");
}

/* ---- input.TextInput (initJNI/releaseJNI static, the rest instance) ---- */

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_input_TextInput_initJNI(JNIEnv *env, jclass cls)
{
    log_call(env, "TextInput.initJNI", "");
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_input_TextInput_releaseJNI(JNIEnv *env, jclass cls)
{
    log_call(env, "TextInput.releaseJNI", "");
}

/* Accepts every edit. */
JNIEXPORT jboolean JNICALL Java_com_minelor_spartanwar_utils_input_TextInput_jniChangeCharacter(JNIEnv *env, jobject self, jstring paramString, jint start, jint position)
{
    log_call(env, "TextInput.jniChangeCharacter", "sii", paramString, start, position);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_input_TextInput_jniDidChange(JNIEnv *env, jobject self)
{
    log_call(env, "TextInput.jniDidChange", "");
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_input_TextInput_jniNotifyKeyboardShown(JNIEnv *env, jobject self, jint x, jint y)
{
    log_call(env, "TextInput.jniNotifyKeyboardShown", "ii", x, y);
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_input_TextInput_jniNotifyKeyboardHidden(JNIEnv *env, jobject self)
{
    log_call(env, "TextInput.jniNotifyKeyboardHidden", "");
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_input_TextInput_jniEndEditing(JNIEnv *env, jobject self)
{
    log_call(env, "TextInput.jniEndEditing", "");
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_input_TextInput_jniBeginEditing(JNIEnv *env, jobject self)
{
    log_call(env, "TextInput.jniBeginEditing", "");
}

/* ---- store.StoreUtils (static) ---- */

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_store_StoreUtils_productDataReceived(JNIEnv *env, jclass cls, jobjectArray productIds, jobjectArray productPrices)
{
    log_call(env, "StoreUtils.productDataReceived", "oo", productIds, productPrices);
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_store_StoreUtils_initJNI(JNIEnv *env, jclass cls)
{
    log_call(env, "StoreUtils.initJNI", "");
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_store_StoreUtils_verifyGPV3Purchase(JNIEnv *env, jclass cls, jstring orderId, jstring purchaseData, jstring signature)
{
    log_call(env, "StoreUtils.verifyGPV3Purchase", "sss", orderId, purchaseData, signature);
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_store_StoreUtils_releaseJNI(JNIEnv *env, jclass cls)
{
    log_call(env, "StoreUtils.releaseJNI", "");
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_store_StoreUtils_stopLoading(JNIEnv *env, jclass cls)
{
    log_call(env, "StoreUtils.stopLoading", "");
}

/* ---- video.VideoEngine (static) ---- */

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_video_VideoEngine_initJNI(JNIEnv *env, jclass cls)
{
    log_call(env, "VideoEngine.initJNI", "");
}

JNIEXPORT void JNICALL Java_com_minelor_spartanwar_utils_video_VideoEngine_releaseJNI(JNIEnv *env, jclass cls)
{
    log_call(env, "VideoEngine.releaseJNI", "");
}
