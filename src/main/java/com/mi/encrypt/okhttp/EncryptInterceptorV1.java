/*
 * Version 1 of request encryption. Any non-GET request is reported as needing encryption, but only
 * a POST body is actually rewritten: it is read fully into memory, AES-encrypted through the
 * shared AesEncryptor, and reattached with the original content type and a new Content-Length.
 * URL, query and headers are left untouched, and other methods come back with an unchanged copy of
 * the request.
 */
package com.mi.encrypt.okhttp;

import com.mi.encrypt.internal.aes.AesEncryptor;

import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Buffer;

public class EncryptInterceptorV1 extends EncryptInterceptor {


    public static final class Builder extends EncryptInterceptor.Builder {

        @Override
        public EncryptInterceptor build() {
            return new EncryptInterceptorV1(this);
        }
    }



    public EncryptInterceptorV1(EncryptInterceptor.Builder builder) {
        super(builder);
    }

    /**
     * 加密算法版本号
     * @return
     */
    @Override
    public String getVersion() {
        return "1";
    }

    /**
     * 是否需要加密
     * @param request
     * @return
     */
    @Override
    public boolean shouldEncrypt(Request request) {
        // Compared case-insensitively, so "get" is skipped as well; PUT or DELETE return true here
        // while encryptRequest leaves their bodies as they are.
        return !"GET".equalsIgnoreCase(request.method());
    }

    /**
     * 加密请求
     */
    @Override
    public Request.Builder encryptRequest(Request request) throws Exception {
        Request.Builder newRequestBuilder = request.newBuilder();
        String method = request.method();

        //GET 不做处理
        if("GET".equalsIgnoreCase(method)){
            return newRequestBuilder;
        }

        //加密POST
        if("POST".equalsIgnoreCase(method)){
            RequestBody requestBody = request.body();
            Buffer buffer = new Buffer();
            // Writing into an okio Buffer turns the streamed body into one byte array that can be
            // encrypted in a single call; the buffer is closed once read.
            requestBody.writeTo(buffer);
            final byte[] bytes = buffer.readByteArray();
            buffer.close();

            byte[] encryptBytes = AesEncryptor.getInstance().encrypt(bytes);
            RequestBody newBody = RequestBody.create(requestBody.contentType(), encryptBytes);
            // Recomputed from the ciphertext because encryption changes the byte count, and the
            // old value would no longer match what is sent.
            newRequestBuilder.header("Content-Length", String.valueOf(newBody.contentLength()));
            newRequestBuilder.method(request.method(), newBody);

            return newRequestBuilder;

        }

        // Reached for methods other than GET and POST, which keep their original body.
        return newRequestBuilder;
    }

}
