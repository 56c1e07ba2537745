/*
 * Drives the V1 and V2 interceptors end to end. Each test installs one in a fresh OkHttpClient,
 * sends a request to a MockWebServer started per test, and asserts on what the server recorded.
 * Encrypted bodies are opened by decrypt with the AesEncryptor singleton's key and IV, as the
 * server side would. The Robolectric runner supplies the android.util.Base64 and org.json classes
 * used to read V2 payloads.
 */
package com.mi.encrypt.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.mi.encrypt.internal.aes.AesEncryptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.BufferedSink;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptInterceptorTest {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private MockWebServer server;

    /**
     * A new server per test keeps queued responses and recorded requests from carrying over.
     */
    @Before
    public void setUp() throws IOException {
        server = new MockWebServer();
        server.start();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    @Test
    public void v1PostLeavesEncryptedWithTypeLengthAndVersion() throws Exception {
        RecordedRequest received = send(v1().build(), new Request.Builder().url(server.url("/login"))
                .post(RequestBody.create(JSON, "{\"user\":\"alice\"}")).build());

        assertEquals("POST", received.getMethod());
        assertEquals("1", received.getHeader("X-Encrypt-Version"));
        assertEquals(JSON.toString(), received.getHeader("Content-Type"));
        byte[] cipherText = received.getBody().readByteArray();
        // Content-Length describes the ciphertext. The 16-byte JSON body is already block-aligned,
        // so PKCS5 padding adds a whole 16-byte block and 32 bytes are sent.
        assertEquals(String.valueOf(cipherText.length), received.getHeader("Content-Length"));
        assertEquals("{\"user\":\"alice\"}", decrypt(cipherText));
    }

    @Test
    public void v1GetLeavesAsItWasAndPutKeepsItsBodyUnderTheVersion() throws Exception {
        Interceptor interceptor = v1().build();
        // One interceptor instance serves both calls; the GET must come through with its query
        // intact and no version header.
        RecordedRequest get = send(interceptor, new Request.Builder().url(server.url("/a?x=1")).build());
        assertEquals("GET /a?x=1", get.getMethod() + " " + get.getPath());
        assertNull(get.getHeader("X-Encrypt-Version"));

        RecordedRequest put = send(interceptor, new Request.Builder().url(server.url("/a"))
                .put(RequestBody.create(JSON, "plain")).build());
        assertEquals("PUT", put.getMethod());
        // For PUT, V1 adds the version header, yet the body still arrives readable.
        assertEquals("1", put.getHeader("X-Encrypt-Version"));
        assertEquals("plain", put.getBody().readUtf8());
    }

    @Test
    public void v2SendsOnePostCarryingTheWholeRequest() throws Exception {
        Interceptor interceptor = new EncryptInterceptorV2.Builder()
                .setEncryptHeaderKeys(new String[]{"X-Token"})
                .setReservedQueryKeys(new String[]{"page"})
                .setEncryptDomainList(Collections.singletonList(server.getHostName()))
                .build();
        RecordedRequest received = send(interceptor, new Request.Builder()
                .url(server.url("/items?page=2&q=a%20b"))
                .header("X-Token", "secret").header("X-Client", "test")
                .put(RequestBody.create(JSON, "{\"n\":1}")).build());

        // V2 turns the PUT into a POST and keeps only the reserved page key in the visible query.
        assertEquals("POST /items?page=2", received.getMethod() + " " + received.getPath());
        assertEquals("2", received.getHeader("X-Encrypt-Version"));
        assertEquals(JSON.toString(), received.getHeader("Content-Type"));
        JSONObject payload = new JSONObject(decrypt(received.getBody().readByteArray()));
        assertEquals("PUT", payload.getString("method"));
        // The payload's query is the original raw query, with percent-encoding kept and reserved
        // keys included.
        assertEquals("page=2&q=a%20b", payload.getString("query"));
        // Only headers named by setEncryptHeaderKeys are copied, each as an array of values;
        // X-Client stays out.
        assertEquals("{\"X-Token\":[\"secret\"]}", payload.getJSONObject("headers").toString());
        // The body travels Base64-encoded with NO_WRAP, so the string has no line breaks.
        assertEquals("{\"n\":1}", new String(Base64.decode(payload.getString("body"), Base64.NO_WRAP), "UTF-8"));
    }

    @Test
    public void v2WithoutBodySendsOctetStreamAndEmptyBody() throws Exception {
        // defaultEncrypt alone suffices, with no domain list.
        RecordedRequest received = send(new EncryptInterceptorV2.Builder().setDefaultEncrypt(true).build(),
                new Request.Builder().url(server.url("/items")).build());

        assertEquals("POST /items", received.getMethod() + " " + received.getPath());
        // With no original body, the outgoing type falls back to octet-stream and the payload body
        // is an empty string. The query key is left out rather than sent empty.
        assertEquals("application/octet-stream", received.getHeader("Content-Type"));
        JSONObject payload = new JSONObject(decrypt(received.getBody().readByteArray()));
        assertEquals("GET", payload.getString("method"));
        assertFalse(payload.has("query"));
        assertEquals("", payload.getString("body"));
    }

    @Test
    public void onlyListedHostsAreEncryptedUnlessDefaultEncrypt() throws Exception {
        Request post = new Request.Builder().url(server.url("/a")).post(RequestBody.create(JSON, "plain")).build();

        // The listed host differs from the server's, so the request passes through unencrypted.
        RecordedRequest unlisted = send(new EncryptInterceptorV1.Builder()
                .setEncryptDomainList(Collections.singletonList("api.example.com")).build(), post);
        assertNull(unlisted.getHeader("X-Encrypt-Version"));
        assertEquals("plain", unlisted.getBody().readUtf8());

        // setEncryptDomainList appends: a second list keeps this host from the first
        RecordedRequest appended = send(new EncryptInterceptorV1.Builder()
                .setEncryptDomainList(Collections.singletonList(server.getHostName()))
                .setEncryptDomainList(Collections.singletonList("api.example.com")).build(), post);
        assertEquals("plain", decrypt(appended.getBody().readByteArray()));

        // Default encryption covers the host without any list.
        RecordedRequest byDefault = send(new EncryptInterceptorV1.Builder().setDefaultEncrypt(true).build(), post);
        assertEquals("plain", decrypt(byDefault.getBody().readByteArray()));
    }

    @Test
    public void failedEncryptionIsReportedAndTheOriginalRequestProceeds() throws Exception {
        List<Exception> reported = new ArrayList<>();
        // reported::add fits EReporter as a one-argument method. V1's read of the body throws, and
        // the chain then sends the original request, whose second write succeeds.
        RecordedRequest received = send(v1().setExceptionReporter(reported::add).build(), failingFirstWrite());
        assertEquals(1, reported.size());
        assertTrue(reported.get(0) instanceof IOException);
        assertNull(received.getHeader("X-Encrypt-Version"));
        assertEquals("plain", received.getBody().readUtf8());

        // Without a reporter the failure is dropped and the request still proceeds.
        RecordedRequest unreported = send(v1().build(), failingFirstWrite());
        assertEquals("plain", unreported.getBody().readUtf8());
    }

    @Test
    public void aesCipherTextDecryptsWithItsPublicKeyAndIv() throws Exception {
        AesEncryptor aes = AesEncryptor.getInstance();
        byte[] cipherText = aes.encrypt("secret".getBytes("UTF-8"));

        // ISO-8859-1 maps each byte to one char, so this search over the raw ciphertext is exact.
        assertFalse(new String(cipherText, "ISO-8859-1").contains("secret"));
        assertEquals("secret", decrypt(cipherText));
        // Only the 32-character length of getUuid is pinned here.
        assertEquals(32, aes.getUuid().length());
    }

    /**
     * Returns the builder unbuilt so a test can add a reporter. The list names the mock server's
     * host so the host check passes.
     */
    private EncryptInterceptor.Builder v1() {
        return new EncryptInterceptorV1.Builder().setEncryptDomainList(Collections.singletonList(server.getHostName()));
    }

    private RecordedRequest send(Interceptor interceptor, Request request) throws Exception {
        server.enqueue(new MockResponse());
        // execute is synchronous, so the request has been recorded by the time it returns; close
        // frees the response.
        new OkHttpClient.Builder().addInterceptor(interceptor).build().newCall(request).execute().close();
        // takeRequest returns the request as rewritten by the interceptor.
        return server.takeRequest();
    }

    /** A POST body whose first write fails, as when encryption reads it, and whose later writes succeed. */
    private Request failingFirstWrite() {
        RequestBody body = new RequestBody() {
            // The flag is per body, so each call to failingFirstWrite gives a body that fails once
            // anew, as both uses in the failure test need.
            private boolean written;

            @Override
            public MediaType contentType() {
                return JSON;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                if (!written) {
                    written = true;
                    throw new IOException("first write fails");
                }
                sink.writeUtf8("plain");
            }
        };
        return new Request.Builder().url(server.url("/a")).post(body).build();
    }

    private static String decrypt(byte[] cipherText) throws Exception {
        AesEncryptor aes = AesEncryptor.getInstance();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Uses AES/CBC/PKCS5Padding with the singleton's encKey and iv. doFinal throws if the
        // padding does not check out, which fails the calling test.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aes.encKey, "AES"), new IvParameterSpec(aes.iv));
        return new String(cipher.doFinal(cipherText), "UTF-8");
    }
}
