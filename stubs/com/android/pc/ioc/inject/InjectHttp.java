/*
 * Stand-in for the LoonAndroid IOC framework (not served): marks the method that receives the
 * answer of the request made with the same InternetConfig key.
 */
package com.android.pc.ioc.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface InjectHttp {
    int value();
}
