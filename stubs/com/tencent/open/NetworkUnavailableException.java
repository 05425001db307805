// Stand-in for the Tencent QQ Open SDK (com.tencent.open.NetworkUnavailableException).
package com.tencent.open;

public class NetworkUnavailableException extends Exception {
    public NetworkUnavailableException(String message) {
        super(message);
    }
}
