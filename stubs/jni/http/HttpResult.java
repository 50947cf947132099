/* Stand-in for the RTC SDK's token client (native, not served): only the members the app calls. */
package jni.http;

public class HttpResult {
    private final Object object;
    private final String errorMsg;

    public HttpResult(Object object, String errorMsg) {
        this.object = object;
        this.errorMsg = errorMsg;
    }

    public Object getObject() {
        return object;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        return "HttpResult{" + object + ", " + errorMsg + "}";
    }
}
