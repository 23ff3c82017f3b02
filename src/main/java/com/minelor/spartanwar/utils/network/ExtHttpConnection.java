/*
 * Runs one HTTP request for the game's Lua layer, which is reached through native JNI methods. The
 * caller first calls init, then builds a connection from a URL and sets its mode, method, headers,
 * body, format, timeout and local path, and finally calls start to run the request on a new named
 * thread. In normal and not-encrypt modes the response is gathered in memory and decoded as JSON,
 * text or binary; in download mode it is streamed to a file. Results and progress go back through
 * runnables queued on the game's GLSurfaceView thread. A daemon timer and the synchronized
 * cancelTimeOut share isFinished and isTimeout to decide whether the timeout path or the finishing
 * path reports.
 */
package com.minelor.spartanwar.utils.network;

import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;
import com.melrevik.bravedynasty.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

public class ExtHttpConnection {

    private static final String TAG = "ExtHttpConnection";
    
    private static final boolean DEBUG_INIT_INFO = true;
    private static final boolean DEBUG_NET_INFO = true;
    private static final boolean DEBUG_CONNECTION_STATE = true;
    private static final boolean DEBUG_CONNECTION_DATA = true;
    
    private static final boolean DEBUG_JNI = false;
    
    /**
     * Download mode copies this into timeoutMillisecs, and startTimoutTimer schedules only for
     * values above zero, so downloads run with no timer.
     */
    private static final int DOWNLOAD_TIMOUT = 0;
    
    /**
     * Assigned only in the constructor; it stays null when the URL is malformed or opening fails.
     */
    HttpURLConnection mConnection;
    
    private String connectionName = "";
    
    /**
     * Set by cancle; it is read only in callLuaErrorCallback, where it suppresses the error log
     * line.
     */
    private volatile boolean isCanceled = false;
    /**
     * Set by cancelTimeOut; the timer task reads it under the same monitor and does nothing once
     * it is true.
     */
    volatile boolean isFinished = false;
    
    /**
     * Decides both how setTimeOut fills timeoutMillisecs and which reading path start takes, so
     * setRequestMode must be called before setTimeOut.
     */
    RequestMode requestMode = RequestMode.EXT_HTTP_MODE_NORMAL;
    /**
     * While this stays EXT_HTTP_UNKNOWN, dealNormalModeConnection picks the format from the
     * response's Content-Type header.
     */
    private RequestFormat requestFormat = RequestFormat.EXT_HTTP_UNKNOWN;

    /**
     * Built by setLocalPath under the documents directory; download mode writes the file here.
     */
    String localPath;
    
    /**
     * Written by the worker thread after the response arrives and read later, when queued
     * callbacks run on the GL thread.
     */
    int statusCode = 0;
    
    private boolean hasAuthCallBack = false;
    private boolean hasProgressCallBack = false;
    /**
     * Gates every final result or error callback; without it, only progress callbacks (if enabled)
     * reach Lua.
     */
    boolean hasCommonCallBack = false;

    /**
     * Filled only by setRequestBody when the method is already POST; start uploads it only when it
     * is non-empty.
     */
    String body = "";
    
    /**
     * Zero means no timeout timer is started.
     */
    int timeoutMillisecs = 0;
    private Timer timeoutTimer = null;
    private TimerTask timeoutTask = null;
    /**
     * Set by the timer task; both reading loops stop on it, and the finishing paths skip their
     * callbacks because the timer has already reported an error.
     */
    volatile boolean isTimeout = false;
   
    /**
     * Shared by every connection; init creates it and purge sets it back to null.
     */
    static MyCookieManager cookieManager;
    
    
    
    /**
     * Must run before any constructor call, since the constructor uses cookieManager; it also sets
     * up the native callback side.
     */
    public static void init(){
    	cookieManager = new MyCookieManager();
    	initJNI();
    }
    
    /**
     * Normalizes the URL, opens the connection with caching off and attaches the stored cookies.
     * Failures are logged and passed to jniLuaLError, and mConnection is left null.
     */
    public ExtHttpConnection(String urlStr, String name){
    	
    	urlStr = formatUrl(urlStr);
    	
        try {

            mConnection = (HttpURLConnection) new URL(urlStr).openConnection();
            mConnection.setUseCaches(false);
            cookieManager.setCookies(mConnection);
            
            connectionName = name;

            if (DEBUG_CONNECTION_STATE) {
            	DebugUtil.LogInfo(TAG, String.format("Init Connection with URL: %s, Name: %s", urlStr, name));
            }

        } catch (MalformedURLException e) {
            DebugUtil.LogException(TAG, e);
            
            jniLuaLError(e.getMessage());
        } catch (IOException e) {
            DebugUtil.LogException(TAG, e);
            
            jniLuaLError(e.getMessage());
        }
    }
    
    public static String formatUrl(String urlStr){
        if (!(urlStr.startsWith("http://") || urlStr.startsWith("https://") || urlStr.startsWith("market://"))) {
            urlStr = String.format("http://%s", urlStr);
        }
        return urlStr;
    }
    
    /**
     * The int mode is mapped by RequestMode.valueOf.
     */
    public void setRequestMode(int mode){
        requestMode = RequestMode.valueOf(mode);    
       
        if (DEBUG_INIT_INFO) {
        	DebugUtil.LogInfo(TAG, "Connection Set Mode: " + requestMode.name());
        }
    }
    
    
    /**
     * In the two in-memory modes, seconds become whole milliseconds through a truncating cast: 2.5
     * gives 2500, and 0.0004 gives 0, which means no timer. Download mode always gets
     * DOWNLOAD_TIMOUT. Other modes leave the field unchanged.
     */
    public void setTimeOut(double sec){
        
        switch (requestMode) {
			
            case EXT_HTTP_MODE_NOT_ENCRYPT:
            case EXT_HTTP_MODE_NORMAL:
			  
                timeoutMillisecs = (int)(sec * 1000);
                break;
                
			case EXT_HTTP_MODE_DOWNLOAD:
				
			    timeoutMillisecs = DOWNLOAD_TIMOUT;
			    break;
		
			default:
				break;
		
		}
        
        if (DEBUG_INIT_INFO) {
        	DebugUtil.LogInfo(TAG, "Connection Set timeout: "+sec);
        }
    }

    /**
     * Must be called before start, since HttpURLConnection does not accept request properties once
     * it is connected.
     */
    public void setHeaderValue(String key, String value){
       
        if (DEBUG_INIT_INFO) {
        	DebugUtil.LogInfo(TAG, String.format("Connection Set Header: %s, Value: %s", key, value));
        }
        
        mConnection.setRequestProperty(key, value);
    }
    
    /**
     * The method is upper-cased first, so "post" becomes "POST". A ProtocolException for an
     * unsupported method is logged and reported to Lua through jniLuaLError.
     */
    public void setRequestMethod(String method){
       try {
        
           mConnection.setRequestMethod(method.toUpperCase());

           if (DEBUG_INIT_INFO) {
               DebugUtil.LogInfo(TAG, "Connection set method: "+method.toUpperCase());
           }

    } catch (ProtocolException e) {

          DebugUtil.LogException(TAG, e);

          jniLuaLError(e.getMessage());
    }
    }
    
    /**
     * The int format is mapped by RequestFormat.valueOf; leaving it unset keeps the format
     * detection that runs after the response.
     */
    public void setRequsetFormat(int format){
        requestFormat = RequestFormat.valueOf(format);
       
        if (DEBUG_INIT_INFO) {
        	DebugUtil.LogInfo(TAG, "Connection Set Format: " + requestFormat.name());
        }
    }
    
    /**
     * The path is relative: "a/b.zip" becomes the documents directory plus "/a/b.zip".
     */
    public void setLocalPath(String path){
        localPath = DeviceInfo.getDocPath() + "/" + path;
        
        if (DEBUG_INIT_INFO) {
        	DebugUtil.LogInfo(TAG, "Connection Set LocalPath: " + localPath);
        }
    }
    
    /**
     * Has effect only when the method is already POST, so setRequestMethod must come first; for
     * any other method the body is silently dropped.
     */
    public void setRequestBody(String requestBody){
        
        if (mConnection.getRequestMethod().equals("POST")) {
        
            mConnection.setDoOutput(true);
            // Declares the body's byte count up front so the body is streamed with a fixed
            // Content-Length rather than buffered.
            mConnection.setFixedLengthStreamingMode(requestBody.getBytes().length);
            body = requestBody;

            if (DEBUG_INIT_INFO) {
            	DebugUtil.LogInfo(TAG, String.format("Connection set body: %s, length: %d", requestBody, requestBody.getBytes().length));
            }
        }
    }

    /**
     * Disconnects and marks the connection canceled. It does not stop the timeout timer or set
     * isFinished.
     */
    public void cancle(){
        
        mConnection.disconnect();

       
        DebugUtil.LogWarn(TAG, String.format("Canceling connection: Method: %s, URL: %s", mConnection.getRequestMethod(),
                mConnection.getURL().toExternalForm()));
        
        isCanceled = true;
    }

    public boolean isCanceled() {
       
        return isCanceled;
    }
    
    public boolean isFinished() {
        return isFinished;
    }

    public void setHasAuthCallBack(boolean hasCallBack) {
        this.hasAuthCallBack = hasCallBack;
    }
    
    public void setHasProgressCallBack(boolean hasCallBack) {
        this.hasProgressCallBack = hasCallBack;
    }
    
    public void setHasCommonCallBack(boolean hasCallBack) {
        this.hasCommonCallBack = hasCallBack;
    }

    /**
     * Sets up the timer on the calling thread, then connects, uploads, reads and dispatches on a
     * new thread named after connectionName. Any exception on that thread ends in the catch block
     * below.
     */
    public void start(){
        
        if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            
            // Asks the server to close the connection after this request when the SDK level is
            // above HONEYCOMB_MR2.
            mConnection.setRequestProperty("Connection", "close");   
        }
        
        if (DEBUG_CONNECTION_STATE) {
        	DebugUtil.LogDebug(TAG, "Start to connnect " + connectionName);
        }

        // Started before the thread, so the timeout also covers the connect and upload time.
        startTimoutTimer();

        new Thread(connectionName) {

            @Override
            public void run() {

                try {
                    
                    mConnection.connect();
                    
                    // Uploads only when setRequestBody accepted a POST body; the writer is closed
                    // so the body is fully sent before the response is read.
                    if (mConnection.getDoOutput() && body.length() > 0) {
                    
                        if (DEBUG_CONNECTION_DATA) {
                        	DebugUtil.LogDebug(TAG, String.format("Connection Need Upload Data String: %s", body));
                        }
                        
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                                               mConnection.getOutputStream(), "UTF-8"));
                        writer.write(body);
                        writer.close();
                    }
                    
                    // Reads the Content-Length header, which is -1 when the server does not send
                    // it; the progress callbacks then report 0.
                    int length = mConnection.getContentLength();
                    
                    statusCode = mConnection.getResponseCode();
                    
                    
                    // Keeps any cookies from this response in the shared manager for later
                    // connections.
                    if(mConnection.getHeaderField("Set-Cookie") != null){
                    	cookieManager.storeCookies(mConnection);
                    }
                    
                    if (DEBUG_NET_INFO) {
                    	DebugUtil.LogWarn(TAG, "Connection get Content-Lenght: "+length);
                    	DebugUtil.LogInfo(TAG, "Connection get Content-Type: "+mConnection.getContentType());
                    	DebugUtil.LogInfo(TAG, "Connection get Respond-Code: "+statusCode);
                    }
                    
                    InputStream stream = null;
                    
                    // HttpURLConnection throws here for error statuses, so the error stream is
                    // used instead; an error body then still reaches the format callbacks along
                    // with statusCode.
                    try {
                    
                     stream = mConnection.getInputStream();

                    } catch (Exception e) {
                        
                        DebugUtil.LogException(TAG, e);
                        stream = mConnection.getErrorStream();
                    }
                    
                    if (stream == null) {
                    
                        throw new RuntimeException("Connection Content Null");
                    }
                    
                    String encoding = mConnection.getContentEncoding();
                    
                    // The response is unpacked only when Content-Encoding mentions gzip, such as
                    // "gzip" or "x-gzip"; any other encoding is read as is.
                    if (encoding != null && encoding.toLowerCase().contains("gzip")) {
                        
                        stream = new GZIPInputStream(stream);
                    
                    } else {
                        
                        if (DEBUG_CONNECTION_DATA) {
                        	DebugUtil.LogWarn(TAG, "Connection Content Not Gzipped");
                        }
                    }
                    
                    BufferedInputStream in = new BufferedInputStream(stream);
                    
                    // There is no default branch, so any other mode reads nothing and sends no
                    // callback.
                    switch (requestMode) {

                        case EXT_HTTP_MODE_NOT_ENCRYPT:
                        case EXT_HTTP_MODE_NORMAL:

                            dealNormalModeConnection(length, in);
                            break;

                        case EXT_HTTP_MODE_DOWNLOAD:

                            dealDownloadModeConnection(length, in);
                            break;
                    }
                    
                } catch (Exception e) {
                	
                    // Reports the failure only when the timer has not fired, because a timeout has
                    // already sent its own error callback; stopping the timer first keeps it from
                    // reporting a second time.
                    if (!isTimeout) {
                    
                        cancelTimeOut();
                        
                        if (hasCommonCallBack && !isTimeout) {
                            
                            callLuaErrorCallback(e.getMessage());
                        }
                    }

                    DebugUtil.LogException(TAG, e);
                }
                
            }

        }.start();
    }
    
    /**
     * Reads the stream into memory in 1 KB chunks. With progress enabled, every chunk sends a copy
     * of all bytes gathered so far, so the callback sees the growing response. After the loop,
     * unless a timeout fired, it stops the timer, settles the format if needed and passes the
     * bytes to dealWithContent. The stream is closed even when a read throws.
     */
    final void dealNormalModeConnection(int length, InputStream in) throws IOException{
        
        int len;
        
        ByteArrayOutputStream	bos	= new ByteArrayOutputStream();
        
        byte[] buffer = new byte[1024];
        
        try {
            // The read comes first, so a timeout is noticed only after the current read returns;
            // the loop then stops with whatever was gathered.
            while ((len = in.read(buffer)) != -1 && !isTimeout) {
                
                bos.write(buffer, 0, len);
                

                
                if (hasProgressCallBack) {
                    
                    callLuaProgressCallback(bos.toByteArray(), length);
                }
            }
        } finally {
            in.close();
        }
        
        if (!isTimeout) {
            
            cancelTimeOut();
            
            if (hasCommonCallBack && !isTimeout) {
            
                if (requestFormat.equals(RequestFormat.EXT_HTTP_UNKNOWN)) {
                 
                    detectRequestFormat(mConnection.getHeaderField("Content-Type"));
                }
                
                dealWithContent(bos.toByteArray());
            }
        }
        
        bos.close();
    }
    
    final void dealDownloadModeConnection(int length, InputStream in) throws IOException{
        
        
        // try to mkdirs if specific path is not exist
        File file = new File(localPath);
        // Creates any missing parent directories, then the file itself; FileOutputStream then
        // truncates an existing file, so a repeated download overwrites it.
        File dir = file.getParentFile();
        
        if (!dir.exists()) {
            
            dir.mkdirs();
        }
        
        if (!file.exists()) {
            file.createNewFile();
        }
        
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        
        int len = 0;
        // Copies in 10 KB chunks; offset keeps the running byte total that the progress callback
        // uses.
        byte buffer[] = new byte[10 * 1024];
        int offset = 0;
        
        try {
            while ((len = in.read(buffer)) != -1 && !isTimeout) {
                
                offset += len;
                out.write(buffer, 0, len);
                
                if (hasProgressCallBack) {
                    
                    callLuaProgressCallback(offset, length);
                }
            }
        } finally {
            // Closes the file first and then the network stream, even when a read or write throws.
            out.close();
            in.close();
        }
        
        
        DebugUtil.LogInfo(TAG, String.format("Connection download file finished, file: %s", localPath));
        

        // The download callback carries only statusCode and localPath; the file is already
        // complete and closed by this point.
        if (!isTimeout) {
        
      
			cancelTimeOut();

            // lua callback
			if (hasCommonCallBack && !isTimeout) {

                    callLuaDownloadCallback();
            }
        }
    }
    
    /**
     * Does nothing when timeoutMillisecs is not positive. The timer thread is a daemon, so it does
     * not keep the process alive.
     */
    private void startTimoutTimer() {

        if (timeoutMillisecs > 0) {
           
            DebugUtil.LogInfo(TAG, String.format("%s Start Connection Timout Timer, for milliseconds: %d",
                    connectionName, timeoutMillisecs));
            
            
            timeoutTimer = new Timer(connectionName + "_timeroutTimer", true);
            timeoutTask  = new TimerTask() {
                
                @Override
                public void run() {
                    // Locks the same monitor as cancelTimeOut, so checking isFinished and setting
                    // isTimeout cannot interleave with the finishing path stopping the timer.
                    synchronized (ExtHttpConnection.this) {
                    
                        if (!isFinished) {
                        
                            isTimeout = true;
                        
                       
                            DebugUtil.LogErr(TAG, String.format("Connection Timout for milliseconds: %d, disconnect connection",
                                                                 timeoutMillisecs));

                            // Drops the connection so the worker thread stops waiting; the loops
                            // also check isTimeout and stop.
                            mConnection.disconnect();
                            if (hasCommonCallBack) {
                            
                                callLuaErrorCallback("Connection Timout");
                            }
                        }
                    }
                }
            };
            
            // start timer
            timeoutTimer.schedule(timeoutTask, timeoutMillisecs);
        }
    }
    
    /**
     * Sets isFinished first so that a timer task already waiting for the lock finds it true and
     * does nothing. Nulling both fields makes later calls harmless.
     */
    final synchronized void cancelTimeOut() {

        isFinished = true;

        if (DEBUG_CONNECTION_STATE) {
        	DebugUtil.LogInfo(TAG, "Cancel TimeOut Timer " + connectionName);
        }

        if (timeoutTask != null) {

            timeoutTask.cancel();
            timeoutTask = null;
        }

        if (timeoutTimer != null) {

            timeoutTimer.cancel();
            timeoutTimer.purge();
            timeoutTimer = null;
        }
    }
    
    /**
     * Matches only prefixes, so "application/json; charset=utf-8" gives JSON, "image/png" gives
     * binary, and XML, a null header (treated as "") or any unmatched type gives text.
     */
    private void detectRequestFormat(String contentType) {

        if (contentType == null) {

            contentType = "";
        }

        if (contentType.startsWith("application/xml") || contentType.startsWith("text/xml")) {
         
            requestFormat = RequestFormat.EXT_HTTP_TEXT;
        
        } else if (contentType.startsWith("application/json") || contentType.startsWith("text/json")
                    || contentType.startsWith("application/javascript") || contentType.startsWith("text/javascript")) {
         
            requestFormat = RequestFormat.EXT_HTTP_JSON;
        
        } else if (contentType.startsWith("image/") || contentType.startsWith("audio/")
                   || contentType.startsWith("application/octet-stream")) {
         
            requestFormat = RequestFormat.EXT_HTTP_BINARY;
        
        } else {

            requestFormat = RequestFormat.EXT_HTTP_TEXT;
        }
    }
    
    /**
     * An empty body sends no callback at all, only an optional log line. Otherwise the content is
     * routed by requestFormat to the JSON, text, binary or error callback.
     */
    private void dealWithContent(byte[] content) {
        
        if (content.length == 0) {

            if (DEBUG_CONNECTION_DATA) {
            	DebugUtil.LogInfo(TAG, "Connection Get Null Content");

            }

        } else {

            switch (requestFormat) {

                case EXT_HTTP_JSON:

                    String json = "";

                    try {

                        // Not-encrypt mode reads the bytes as UTF-8, while normal mode decrypts
                        // them with NetUtils.aesDefaultDecrypt. A failure leaves json empty, which
                        // the check below turns into an error callback.
                        json = requestMode.equals(RequestMode.EXT_HTTP_MODE_NOT_ENCRYPT) ? new String(content, "UTF-8") : NetUtils.aesDefaultDecrypt(content);

                    } catch (Exception e) {
                        
                        DebugUtil.LogException(TAG, e);
                   }

                    if (DEBUG_CONNECTION_DATA) {
                    	DebugUtil.LogInfo(TAG, "Connection Get JSON: " + json);
                    }

                    if (json.length() == 0) {

                        callLuaErrorCallback("Connection get null json, maybe AES Decryption Error");

                    } else {

                        // jni call back
                        callLuaJsonCallback(json);
                    }

                    break;

                case EXT_HTTP_TEXT:
                    String dataStr = "";
                    
                    try {
                        
                        dataStr = new String(content, "UTF-8");
                    
                    } catch (UnsupportedEncodingException e) {
                        
                        DebugUtil.LogWarn(TAG, "UTF-8 encoding is not supported, will use ISO-Latin-1 or ASCII");
                        // Falls back to the platform default charset when UTF-8 decoding is
                        // unavailable.
                        dataStr = new String(content);
                    }

                    if (DEBUG_CONNECTION_DATA) {
                    	DebugUtil.LogInfo(TAG, "Connection Get Text: \n" + dataStr);
                    }

                    callLuaTextCallback(dataStr);

                    break;
                case EXT_HTTP_BINARY:
                    callLuaBinaryCallback(content);
                    
                    break;

                // Any other format value is sent to Lua as an error.
                default:

                    callLuaErrorCallback("Error format");

                    break;
            }
        }
    }
    
    // ======================================================================
    // **** Call Handle Callback
    // ======================================================================
    private void callLuaAuthCallback() {
    
        // Queues the native auth callback on the GL thread, the thread that every callback in this
        // class uses.
        GLSurfaceView glView = GameActivity.instance.glSurfaceView;
        
        glView.queueEvent(new Runnable() {
            public void run() {
                jniCallLuaAuthCallback();
            }
        });
    }
    
    /**
     * Percent uses long math so large sizes cannot overflow: 3072 bytes of 10240 gives 3072 * 100
     * / 10240 = 30, truncated before it becomes a float. An unknown or zero length gives 0.
     */
    private void callLuaProgressCallback(final byte[] bufferData, int contentLength) {
        
        final float progressPercent;
        
        if (contentLength > 0) {
            progressPercent = (bufferData.length * 100L / contentLength);
        } else {
            progressPercent = 0;
        }
        
        if (DEBUG_NET_INFO) {
        	DebugUtil.LogInfo(TAG, String.format("callLuaProgressCallback, progressPercent: %f", progressPercent));
        }

        GLSurfaceView glView = GameActivity.instance.glSurfaceView;

        glView.queueEvent(new Runnable() {
            public void run() {
                jniCallLuaProgressCallback(progressPercent, bufferData);
            }
        });
    }
    
    /**
     * Download variant: the same truncating percent, built from the running offset, for example
     * 5000 of 20000 gives 25. It passes an empty array because the bytes are in the file.
     */
    private void callLuaProgressCallback(int offset, int contentLength){
        
        final float 	progressPercent;
        
        if (contentLength > 0) {
            progressPercent = (offset * 100L / contentLength);
        } else {
            progressPercent = 0;
        }
        
        if (DEBUG_NET_INFO) {
        	DebugUtil.LogInfo(TAG, String.format("callLuaProgressCallback, progressPercent: %f",	progressPercent));
        }

        GLSurfaceView	glView = GameActivity.instance.glSurfaceView;

        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                jniCallLuaProgressCallback(progressPercent,	new byte[0]);
            }
        });
    }
    
    
    /**
     * statusCode is read when the runnable runs on the GL thread, not when it is queued.
     */
    private void callLuaJsonCallback(final String json){
        
        GLSurfaceView glView = GameActivity.instance.glSurfaceView;
        
        glView.queueEvent(new Runnable() {
          
            public void run(){
                jniCallLuaJsonCallback(statusCode, json);
            }
        });
    }

    private void callLuaTextCallback(final String text){

        GLSurfaceView glView = GameActivity.instance.glSurfaceView;

        glView.queueEvent(new Runnable() {

            public void run(){
                jniCallLuaTextCallback(statusCode, text);
            }
        });
    }
   
    
    /**
     * Passes the raw response bytes with no charset decoding.
     */
    private void callLuaBinaryCallback(final byte[] contentData){
        
        GLSurfaceView glView = GameActivity.instance.glSurfaceView;
        
        glView.queueEvent(new Runnable() {
            
            public void run(){
                jniCallLuaBinaryCallback(statusCode, contentData);
            }
        });
    }
    
    /**
     * Reports only the status code and the full local path of the finished file.
     */
    private void callLuaDownloadCallback(){
        
        GLSurfaceView glView = GameActivity.instance.glSurfaceView;
        
        glView.queueEvent(new Runnable() {
            
            public void run(){
                jniCallLuaDownloadCallback(statusCode, localPath);
            }
        });
    }
    
    /**
     * Can be called from the worker thread or the timer thread. A null message, which exceptions
     * often have, becomes "server error".
     */
    final void callLuaErrorCallback(String errorMsg){
        
        if (errorMsg == null) {
        	errorMsg = "server error";
        }
        
        if (!isCanceled) {

            DebugUtil.LogErr(TAG, "Connection failed without initiative cancellation, errorMsg: " + errorMsg);
        }
       
        final String finalErrorMsg = errorMsg;
        GLSurfaceView glView = GameActivity.instance.glSurfaceView;
        
        glView.queueEvent(new Runnable() {
           
            public void run() {
                jniCallLuaErrorCallback(statusCode, finalErrorMsg);
            }
        });
    }
    
    // ************************************
    // ****  Common Method
    // ************************************
    public static void openURL(String urlStr){

        // Runs through GameActivity.handler rather than on the calling thread. Market links open
        // directly; other URLs open through a chooser titled by open_url_tip.
        DebugUtil.LogDebug(TAG, "openURL: "+urlStr);

        final String finalURLStr = formatUrl(urlStr);
        
        GameActivity.handler.post(new Runnable() {

            @Override
            public void run() {

                try {
                    
                   
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalURLStr));


                    if (finalURLStr.indexOf("market://") != -1) {
                        GameActivity.instance.startActivity(intent);
                    } else {
                        GameActivity.instance.startActivity(Intent.createChooser(intent,
                                GameActivity.instance.getString(R.string.open_url_tip)));
                    }
                   
                } catch (Exception e) {
                  
                    if (finalURLStr.indexOf("market://") != -1) {
                        final String baseURL = "http://play.google.com/store/apps/details?";
                        final String urlArg = finalURLStr.substring("market://details?".length());
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(baseURL + urlArg));
                        GameActivity.instance.startActivity(Intent.createChooser(intent,
                                GameActivity.instance.getString(R.string.open_url_tip)));
                    } else {
                         DebugUtil.LogException(TAG, e);
                    }
                }
            }

        });
    }
    
    /**
     * Releases the native side on the GL thread, while the cookie manager is dropped at once. init
     * must run again before any new connection is built.
     */
    public static void purge(){
    
        GLSurfaceView glView = GameActivity.instance.glSurfaceView;
        
        glView.queueEvent(new Runnable() {
            
            public void run() {
                
               releaseJNI();
            }
        });
        
        cookieManager = null;
    }
    
    // ===========================================================
    // JNI functions
    // ===========================================================
    
    /**
     * initialize the entire callback stuff into CPP side
     */
    private static native void initJNI();
    
    /**
     * Counterpart of initJNI; called only from purge on the GL thread.
     */
    static native void releaseJNI();
    
    /**
     * These native entry points are run only from runnables queued on the GL thread.
     */
    public native void jniCallLuaAuthCallback();
    
    public native void jniCallLuaProgressCallback(float progressPercent, byte[] bufferData);
    
    public native void jniCallLuaJsonCallback(int statusCode, String json);
    
    public native void jniCallLuaTextCallback(int statusCode, String text);
    
    public native void jniCallLuaBinaryCallback(int statusCode, byte[] contentData);
    
    public native void jniCallLuaDownloadCallback(int statusCode, String localPath);
    
    public native void jniCallLuaErrorCallback(int statusCode, String errorMsg);
    
    /**
     * Used for setup errors in the constructor and setRequestMethod, and called directly on the
     * calling thread without a status code.
     */
    public native void jniLuaLError(String errorMsg);
}
