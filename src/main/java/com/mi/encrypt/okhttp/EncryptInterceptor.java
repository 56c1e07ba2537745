/*
 * Holds the settings shared by the encrypting interceptors. A Builder collects a default-encrypt
 * flag, a host list and an exception reporter. The constructor copies these into the fields
 * inherited from EncryptBase. Subclasses supply build() and the actual encryption.
 */
package com.mi.encrypt.okhttp;

import com.mi.encrypt.internal.interceptor.EncryptBase;

import java.util.ArrayList;
import java.util.List;

public abstract class EncryptInterceptor extends EncryptBase {

    public interface ExceptionReporter extends EReporter {
    }

    public static abstract class Builder {


        public boolean defaultEncrypt = false;  //默认的加密配置
        public List<String> encryptDomains = new ArrayList<>();    //哪些域名走加密
        public ExceptionReporter exceptionReporter;    //上报异常

        public Builder setEncryptDomainList(List<String> hosts){
            // Appends rather than replaces, so repeated calls accumulate hosts and keep
            // duplicates; passing a null list throws NullPointerException.
            encryptDomains.addAll(hosts);
            return this;
        }

        public Builder setDefaultEncrypt(boolean isEncrypt){
            this.defaultEncrypt = isEncrypt;
            return this;
        }

        public Builder setExceptionReporter(ExceptionReporter exceptionReporter){
            this.exceptionReporter = exceptionReporter;
            return this;
        }

        public abstract EncryptInterceptor build();

    }

    public EncryptInterceptor(Builder builder) {
        super.defaultEncrypt = builder.defaultEncrypt;
        // The builder's list is shared by reference, not copied, so hosts added to the same
        // builder later also reach this interceptor.
        super.encryptDomains = builder.encryptDomains;
        super.exceptionReporter = builder.exceptionReporter;

    }


}
