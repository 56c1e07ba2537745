/*
 * Each interceptor gets its own OkHttpClient. send queues a response, executes the call, then
 * takes the recorded request and opens its body with the AesEncryptor singleton's key and IV.
 */
package com.mi.encrypt.example;

import com.mi.encrypt.internal.aes.AesEncryptor;
import com.mi.encrypt.okhttp.EncryptInterceptorV1;
import com.mi.encrypt.okhttp.EncryptInterceptorV2;

import java.util.Collections;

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

/**
 * Sends one request through each interceptor to a MockWebServer on this machine and prints what
 * the server received, decrypted as the server would.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        try {
            // The list holds the mock server's own host, so the host check passes without default
            // encryption.
            Interceptor v1 = new EncryptInterceptorV1.Builder()
                    .setEncryptDomainList(Collections.singletonList(server.getHostName()))
                    .build();
            send(server, v1, new Request.Builder()
                    .url(server.url("/v1/login"))
                    .post(RequestBody.create(MediaType.parse("application/json"), "{\"user\":\"alice\"}"))
                    .build());

            // X-Token is moved into the encrypted payload and only page stays in the visible
            // query, so the path the server records keeps just page=2.
            Interceptor v2 = new EncryptInterceptorV2.Builder()
                    .setEncryptHeaderKeys(new String[]{"X-Token"})
                    .setReservedQueryKeys(new String[]{"page"})
                    .setEncryptDomainList(Collections.singletonList(server.getHostName()))
                    .build();
            send(server, v2, new Request.Builder()
                    .url(server.url("/v2/items?page=2&q=shoes"))
                    .header("X-Token", "secret")
                    .header("X-Client", "example")
                    .build());
        } finally {
            server.shutdown();
        }
    }

    private static void send(MockWebServer server, Interceptor interceptor, Request request) throws Exception {
        // Each call consumes one queued response, hence one enqueue per send.
        server.enqueue(new MockResponse());
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();
        // The response is only closed; what matters is what the server recorded.
        client.newCall(request).execute().close();

        RecordedRequest received = server.takeRequest();
        AesEncryptor aes = AesEncryptor.getInstance();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aes.encKey, "AES"), new IvParameterSpec(aes.iv));
        // V2 turns even this GET into a POST carrying the encrypted payload, so both requests
        // arrive with a ciphertext body to decrypt.
        byte[] plain = cipher.doFinal(received.getBody().readByteArray());

        System.out.println(received.getMethod() + " " + received.getPath()
                + "  X-Encrypt-Version: " + received.getHeader("X-Encrypt-Version"));
        // For V2 this prints the JSON payload holding the original method, query, chosen headers
        // and Base64 body.
        System.out.println("  decrypted body: " + new String(plain, "UTF-8"));
    }
}
