// Stand-in for the Tencent QQ Open SDK (com.tencent.open.HttpStatusException).
package com.tencent.open;

public class HttpStatusException extends Exception {
    public HttpStatusException(String message) {
        super(message);
    }
}
