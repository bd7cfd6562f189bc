package com.yandex.auth.authenticator;

import com.yandex.auth.AmTypes;
import com.yandex.auth.base.request.ApiResponse;
import com.yandex.auth.login.AuthToken;

/**
 * Outcome of one authenticator run. status is the response status ("ok" on success); on failure
 * errorMessage carries the status that callers show or map to an error code.
 */
public class AuthResult {
    public AuthToken token;
    public String status;
    public ApiResponse response;
    public AmTypes.Service service;
    public String errorMessage;
    public byte[] certificateData;

    public boolean isSuccess() {
        return "ok".equals(status);
    }
}
