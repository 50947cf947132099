/* Stand-in for the IM cloud SDK (not served): only the members the app calls. */
package com.yuntongxun.ecsdk.im;

/** The answer to a join request or an invitation. */
public enum ECAckType {
    NONE, REJECT, AGREE, DONE
}
