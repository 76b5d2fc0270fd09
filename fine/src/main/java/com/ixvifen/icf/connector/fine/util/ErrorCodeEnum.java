package com.ixvifen.icf.connector.fine.util;

/**
 * Error codes the server puts in a failed data item's errorCode.
 */
public enum ErrorCodeEnum {

    /** The name is already taken, e.g. by a position or role that exists. */
    DUPLICATED("DUPLICATED");

    private final String code;

    ErrorCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
