/*
 * Response that counts any parsed body as ok and ignores error bodies, leaving the status that
 * applyError set.
 */
package com.yandex.auth.base.request;

import org.json.JSONObject;

public final class SuccessResponse extends ApiResponse {
    @Override
    public final void parseBody(final JSONObject json) {
        this.status = "ok";
    }

    @Override
    public final void parseErrorBody(final int statusCode, final String body) {
    }
}
