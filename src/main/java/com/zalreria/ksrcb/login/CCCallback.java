/*
 * Login result callback; LoginActivity delivers success or cancellation through done.
 */
package com.zalreria.ksrcb.login;

public interface CCCallback {
    void done(CCResult result);
}
