// Stand-in for the cloud backend SDK, kept in process for this build.
package com.avos.avoscloud;

/**
 * A failed backend call: a numeric code and a readable message.
 */
public class AVException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int code;

    public AVException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
