/*
 * Wraps request encryption as an OkHttp interceptor: subclasses decide per request, build the
 * encrypted request and name the version, and intercept tags that request with X-Encrypt-Version.
 * On an encryption failure, the optional reporter is called and the unchanged request proceeds.
 */
package com.mi.encrypt.internal.interceptor;

import java.io.IOException;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public abstract class EncryptBase implements Interceptor {

    public interface EReporter {
        void report(Exception e);
    }

    protected boolean defaultEncrypt;    //默认的加密配置
    protected List<String> encryptDomains;    //哪些域名走加密
    protected EReporter exceptionReporter;    //上报异常

    /**
     * 加密算法版本号
     */
    public abstract String getVersion();

    /**
     * 是否需要加密
     */
    public abstract boolean shouldEncrypt(Request request);

    /**
     * 加密请求
     */
    public abstract Request.Builder encryptRequest(Request request) throws Exception;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        // defaultEncrypt short-circuits the host match, so the domain list is read only when it is
        // false, and shouldEncrypt runs only for requests that pass that check.
        if ((defaultEncrypt || encryptDomains.contains(request.url().host())) && shouldEncrypt(request)) {
            try {
                //带上版本号 服务端据此解密
                request = encryptRequest(request).header("X-Encrypt-Version", getVersion()).build();
            } catch (Exception e) {
                //加密失败 上报异常 原始请求照常发出
                if (exceptionReporter != null) {
                    exceptionReporter.report(e);
                }
            }
        }

        return chain.proceed(request);
    }
}
