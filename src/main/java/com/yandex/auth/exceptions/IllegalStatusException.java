/*
 * Exception for an API response whose status was not accepted; the message and getStatus both read
 * that response, so it must be non-null.
 */
package com.yandex.auth.exceptions;

import com.yandex.auth.base.request.ApiResponse;

public class IllegalStatusException extends AmException {
    ApiResponse mResult;

    public IllegalStatusException(ApiResponse result) {
        super("Illegal status: " + result.status);
        mResult = result;
    }

    public String getStatus() {
        return mResult.status;
    }

    public boolean isSslPinningError() {
        return "ssl_pinning".equals(getStatus());
    }
}
