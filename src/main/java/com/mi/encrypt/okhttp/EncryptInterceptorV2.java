/*
 * Version 2 turns every request into one encrypted POST. encryptRequest packs the method, the
 * encoded query, the selected headers and the Base64 body into a JSON object, AES-encrypts its
 * bytes and sends them as the new body. Only query parameters listed in reservedQueryKeys stay
 * visible in the URL. The selected headers are copied into the JSON but also remain on the rebuilt
 * request.
 */
package com.mi.encrypt.okhttp;

import android.util.Base64;

import com.mi.encrypt.internal.aes.AesEncryptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

public class EncryptInterceptorV2 extends EncryptInterceptor {

    //加密的头部 为null表示不加密任何头部
    public final String[] encryptHeaderKeys;

    //保留url中的query 为null表示不保留任何query
    public final String[] reservedQueryKeys;

    public static final class Builder extends EncryptInterceptor.Builder {

        public String[] encryptHeaderKeys;
        public String[] reservedQueryKeys;

        public EncryptInterceptorV2.Builder setEncryptHeaderKeys(String[] keys){
            encryptHeaderKeys = keys;
            return this;
        }

        public EncryptInterceptorV2.Builder setReservedQueryKeys(String[] keys){
            reservedQueryKeys = keys;
            return this;
        }

        @Override
        public EncryptInterceptor build() {
            return new EncryptInterceptorV2(this);
        }

    }

    public EncryptInterceptorV2(EncryptInterceptorV2.Builder builder) {
        super(builder);
        // Arrays are kept by reference, so changing their elements later also changes this
        // interceptor's behaviour.
        encryptHeaderKeys = builder.encryptHeaderKeys;
        reservedQueryKeys = builder.reservedQueryKeys;
    }

    /**
     * 加密算法版本号
     * @return
     */
    @Override
    public String getVersion() {
        return "2";
    }

    /**
     * 是否需要加密
     * @param request
     * @return
     */
    @Override
    public boolean shouldEncrypt(Request request) {
        // True for every request including GET, so bodiless requests are rewritten into POSTs too.
        return true;
    }

    /**
     * 加密请求
     */
    @Override
    public Request.Builder encryptRequest(Request request) throws Exception {

        //获得原始的post body
        RequestBody body = request.body();
        // Starts empty, so a request without a body still produces a "body" field.
        byte[] originPostBodyBytes = new byte[0];
        if(body != null){
            Buffer buffer = new Buffer();
            body.writeTo(buffer);
            originPostBodyBytes = buffer.readByteArray();
            buffer.close();
        }

        //获得原始 method query headers
        Map<String, List<String>> originHeaders  = new HashMap<>();

        String method = request.method();
        HttpUrl httpUrl= request.url();
        // Keeps percent-encoding as sent and is null when the URL has no query; org.json drops a
        // key put with a null value, so "query" is then absent.
        String encodedQuery = httpUrl.encodedQuery();
        Headers headers = request.headers();

        if(encryptHeaderKeys != null){
            List<String> headerKeyList = Arrays.asList(encryptHeaderKeys);
            if(headers != null){
                //仅仅收集 encryptHeaderKeys 中的header
                for(String key : headers.names()){
                    // Matching is case-sensitive: with encryptHeaderKeys {"Cookie"}, a header sent
                    // as "cookie" is not collected.
                    if(headerKeyList.contains(key)){
                        List<String> valList = headers.values(key);
                        // values(key) returns every occurrence, so a header sent twice becomes a
                        // two-element JSON array.
                        originHeaders.put(key, new ArrayList<>(valList));
                    }
                }
            }
        }


        //拼接post加密内容 = 原始request化部分 + 原始post body
        StringBuilder postContent = new StringBuilder();

        //method query headers
        {
            //query
            JSONObject postJson = new JSONObject();
            postJson.put("method", method);
            postJson.put("query", encodedQuery);

            //headers
            {
                JSONObject postHeaders = new JSONObject();
                for (Map.Entry<String, List<String>> entry : originHeaders.entrySet()) {
                    JSONArray values = new JSONArray();
                    if(entry.getValue() !=null)
                    for (String v : entry.getValue()) {
                        values.put(v);
                    }
                    postHeaders.put(entry.getKey(), values);
                }
                postJson.put("headers", postHeaders);
            }


            //拼接 postString
            String postString = Base64.encodeToString(originPostBodyBytes, Base64.NO_WRAP);
            // NO_WRAP keeps the Base64 text free of line breaks inside the JSON string.
            postJson.put("body", postString);
            // The plaintext is a single JSON object with keys method, query, headers and body,
            // e.g. body "aGk=" for a two-byte body "hi".
            postContent.append(postJson.toString());
        }

        //对加密信息 使用aes加密
        byte[] encryptBytes = AesEncryptor.getInstance().encrypt(postContent.toString().getBytes());

        //转化成okhttp RequestBody
        RequestBody newRequestBody = RequestBody.create(body!=null? body.contentType() : MediaType.parse("application/octet-stream"), encryptBytes);

        //构造新的request
        //构造新 query
        HttpUrl.Builder httpUrlBuilder = httpUrl.newBuilder().query(null);
        // The builder's query was cleared above, so only listed names are re-added, in original
        // order; a null array leaves no query at all. Example: ?a=1&b=2&a=3 with keys {a} becomes
        // ?a=1&a=3.
        if(reservedQueryKeys != null){
            Set<String> queryKeys = new HashSet<>(Arrays.asList(reservedQueryKeys));
            for(int index=0; index<httpUrl.querySize(); index++){
                String key = httpUrl.queryParameterName(index);
                if(queryKeys.contains(key)){
                    String value = httpUrl.queryParameterValue(index);
                    // queryParameterValue decodes and addQueryParameter encodes again, so the kept
                    // value is carried over unchanged.
                    httpUrlBuilder.addQueryParameter(key, value);
                }
            }
        }

        HttpUrl newHttpUrl = httpUrlBuilder.build();

        Request.Builder requestBuilder = request.newBuilder().url(newHttpUrl);
        // Content-Length follows the encrypted body, since the original body has been replaced.
        requestBuilder.header("Content-Length", String.valueOf(newRequestBody.contentLength()));
        // Every request leaves as POST; the original method exists only inside the encrypted JSON.
        requestBuilder.method("POST", newRequestBody);

        return requestBuilder;
    }

}
