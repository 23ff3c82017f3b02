/*
 * Runs ExtHttpConnection against a local HttpServer and checks the callback the engine receives
 * for each answer. Normal mode gives decrypted JSON; the other cases are a plain posted body, a
 * downloaded file with progress, text or binary chosen from Content-Type, gzip unpacking and
 * cookie return. Failures covered are undecryptable bodies, timeouts, refused connections and
 * malformed URLs. The AES key reaches the code under test through a system property, and the test
 * encrypts the server's bodies with that key. A last test covers the NetUtils AES, Base64, URL and
 * MD5 helpers.
 */
package com.minelor.spartanwar.utils.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.minelor.spartanwar.GameTestCase;
import com.minelor.spartanwar.utils.system.DeviceInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ExtHttpConnectionTest extends GameTestCase {
    /**
     * Set as the engine.aes.key property and used by encrypt for the server's bodies, so
     * decryption succeeds only if the connection reads that same property.
     */
    private static final String KEY = "0123456789abcdef0123456789abcdef";
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        System.setProperty("engine.aes.key", KEY);
        // Port 0 lets the system choose a free port; serve reads the real one back when building
        // URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a sleeping /slow handler run beside other requests; shutdownNow in
        // stopServer interrupts that sleep.
        server.setExecutor(pool);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
        pool.shutdownNow();
        System.clearProperty("engine.aes.key");
    }

    /** Serves body at path; the server records "METHOD path Cookie body" of each request. */
    private String serve(String path, String type, byte[] body, String... headers) {
        server.createContext(path, ex -> {
            // getFirst gives null when no Cookie header was sent, which appears as the word null
            // in the record.
            received.add(ex.getRequestMethod() + " " + path + " " + ex.getRequestHeaders().getFirst("Cookie")
                    + " " + new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
            try {
                // /slow answers after 2 s, well past the 0.5 s timeout that get sets; if
                // interrupted at shutdown, the handler returns without answering.
                Thread.sleep(path.equals("/slow") ? 2000 : 0);
            } catch (InterruptedException e) {
                return;
            }
            ex.getResponseHeaders().add("Content-Type", type);
            // Extra headers come as name, value pairs, so the count must be even.
            for (int i = 0; i < headers.length; i += 2) {
                ex.getResponseHeaders().add(headers[i], headers[i + 1]);
            }
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Sets a connection up as the engine does (format unknown, common callback on). */
    private static ExtHttpConnection connection(String url, int mode, String method) {
        ExtHttpConnection c = new ExtHttpConnection(url, "test");
        // Per the tests below, mode 0 decrypts AES bodies, mode 1 downloads to a file and mode 2
        // passes the body unencrypted.
        c.setRequestMode(mode);
        c.setRequsetFormat(0);
        c.setRequestMethod(method);
        c.setHasCommonCallBack(true);
        return c;
    }

    private static void get(String url, int mode, String answer) {
        ExtHttpConnection c = connection(url, mode, "get");
        // A 0.5 s timeout for /slow makes the error arrive before the 2 s reply; other paths get
        // 30 s.
        c.setTimeOut(url.endsWith("/slow") ? 0.5 : 30);
        c.start();
        assertTrue(engineTold("ExtHttpConnection." + answer));
    }

    private static byte[] encrypt(String text) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // AES in CBC mode with PKCS5 padding and a 16-byte IV; the connection decrypts mode-0
        // bodies with the same key.
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(), "AES"), new IvParameterSpec(new byte[16]));
        return c.doFinal(text.getBytes("UTF-8"));
    }

    @Test
    public void normalModeGivesTheEngineTheDecryptedJson() throws Exception {
        get(serve("/enc", "application/json; charset=utf-8", encrypt("{\"gold\":5}")), 0,
                "jniCallLuaJsonCallback(200, {\"gold\":5})");
    }

    @Test
    public void notEncryptModePostsTheBodyAndPassesJsonAsText() throws Exception {
        // In mode 2 with a text/json type, the é in the body arrives intact, so the body is
        // decoded as UTF-8 and not decrypted.
        ExtHttpConnection c = connection(serve("/plain", "text/json", "{\"x\":\"é\"}".getBytes("UTF-8")), 2, "post");
        c.setRequestBody("a=1&b=2");
        c.start();
        assertTrue(engineTold("ExtHttpConnection.jniCallLuaJsonCallback(200, {\"x\":\"é\"})"));
        // The method set as post is sent as POST; no cookie is sent because no earlier answer set
        // one.
        assertEquals("POST /plain null a=1&b=2", received.get(0));
    }

    @Test
    public void downloadModeWritesTheFileWithProgress() throws Exception {
        // 25000 bytes whose last byte is non-zero, so a truncated file fails the comparison below.
        byte[] data = new byte[25000];
        data[24999] = 7;
        ExtHttpConnection c = connection(serve("/file", "application/octet-stream", data), 1, "GET");
        // The local path is relative to DeviceInfo.getDocPath(), and the download callback reports
        // the full path.
        c.setLocalPath("dl/file.bin");
        c.setHasProgressCallBack(true);
        c.start();
        String path = DeviceInfo.getDocPath() + "/dl/file.bin";
        assertTrue(engineTold("ExtHttpConnection.jniCallLuaDownloadCallback(200, " + path + ")"));
        // Progress reaches 100.0, reported with an empty byte array.
        assertTrue(engineCalls().contains("ExtHttpConnection.jniCallLuaProgressCallback(100.0, byte[0])"));
        assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void formatComesFromContentTypeGzipIsUnpackedAndCookiesGoBack() throws Exception {
        get(serve("/xml", "text/xml", "<a/>".getBytes(), "Set-Cookie", "sid=abc"), 0, "jniCallLuaTextCallback(200, <a/>)");
        get(serve("/png", "image/png", new byte[3]), 0, "jniCallLuaBinaryCallback(200, byte[3])");
        get(serve("/html", "text/html", "<p>".getBytes()), 0, "jniCallLuaTextCallback(200, <p>)");
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write("{\"z\":1}".getBytes());
        }
        get(serve("/gz", "application/javascript", zipped.toByteArray(), "Content-Encoding", "gzip"), 2,
                "jniCallLuaJsonCallback(200, {\"z\":1})");
        assertEquals("GET /xml null ", received.get(0));
        // The cookie set by /xml is sent back with /gz, the fourth request, although it is on a
        // different path.
        assertEquals("GET /gz sid=abc ", received.get(3));
    }

    @Test
    public void failuresReachTheEngineAsErrors() throws Exception {
        // An encrypted "null" body and a plain body that does not decrypt both end in this same
        // error, with status 200.
        String error = "jniCallLuaErrorCallback(200, Connection get null json, maybe AES Decryption Error)";
        get(serve("/null", "application/json", encrypt("null")), 0, error);
        ShadowLog.clear();
        get(serve("/garbage", "application/json", "{\"plain\":1}".getBytes()), 0, error);
        long start = System.nanoTime();
        get(serve("/slow", "application/json", "{}".getBytes()), 0, "jniCallLuaErrorCallback(0, Connection Timout)");
        // Finishing in under 2 s shows that the timeout produced the error, not the server's late
        // reply.
        assertTrue(System.nanoTime() - start < 2_000_000_000L); // before the answer
        // Binding port 0 and closing the socket leaves a free port with nothing listening, so the
        // connection is refused with status 0.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        get("127.0.0.1:" + port + "/x", 0, "jniCallLuaErrorCallback(0, Connection refused)");
        // A malformed URL is reported through jniLuaLError when the connection is constructed,
        // before any start.
        new ExtHttpConnection("http://[bad/", "bad");
        assertTrue(engineTold("ExtHttpConnection.jniLuaLError(Invalid authority field: [bad)"));
    }

    @Test
    public void aesRoundTripsOnlyWithAProperKeyAndTheHelpersEncode() {
        // The result is URL-encoded Base64; URL-decoding it and decrypting with KEY alone returns
        // the JSON, so the extra tail on the key makes no difference.
        String sent = NetUtils.aesDefaultEncrypt("{\"a\":\"b c\"}", KEY + "tail");
        assertEquals("{\"a\":\"b c\"}", NetUtils.aesDecryptFromBase64(NetUtils.urlDecode(sent).getBytes(), KEY));
        byte[] key = "0123456789abcdef".getBytes();
        assertEquals("hi", new String(NetUtils.aesDecrypt(NetUtils.aesEncrypt("hi".getBytes(), key, null), key, null)));
        // With a key that is too short, the helpers return an empty string or null instead of
        // throwing.
        assertEquals("", NetUtils.aesDefaultEncrypt("hi", "short key"));
        assertNull(NetUtils.aesEncrypt("hi".getBytes(), "short key".getBytes(), new byte[16]));
        assertNull(NetUtils.aesDecrypt(new byte[16], "short key".getBytes(), new byte[16]));
        assertEquals("YWJj", NetUtils.encodeBase64("abc"));
        // A space becomes +, reserved characters are percent-encoded, and é becomes its two UTF-8
        // bytes.
        assertEquals("a+b%26c%2F%C3%A9", NetUtils.urlEncode("a b&c/é"));
        // The digest is given as upper-case hex.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", NetUtils.md5Encode("abc"));
    }
}
