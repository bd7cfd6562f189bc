/*
 * Base of the registrator replies: parse maps the transport outcome to an ErrorType, collects
 * server and validation errors as FieldErrors, and lets a subclass read the success body through
 * parseBody.
 */
package com.yandex.auth.reg.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of a registrator call. "errors" (server codes) make the status SERVER_ERROR;
 * "validation_errors" (field, code) keep it OK and only fill the error list.
 */
public class BaseResponse {
    /**
     * Stays UNKNOWN_ERROR until parse runs.
     */
    private ErrorType status = ErrorType.UNKNOWN_ERROR;
    public List<FieldError> errors = new ArrayList<FieldError>();

    public final ErrorType getStatus() {
        return status;
    }

    public final boolean hasErrors() {
        return !errors.isEmpty();
    }

    /**
     * Status of the transport as RegistratorResponse names it; "ok" and "error" bodies are parsed.
     */
    public final void parse(String transportStatus, JSONObject json) {
        if (json == null || !("ok".equals(transportStatus) || "error".equals(transportStatus))) {
            // Example: transport "network" gives NETWORK_ERROR; an unknown transport status, or
            // "ok" with a null body, gives UNKNOWN_ERROR and collects no errors.
            status = "network".equals(transportStatus) ? ErrorType.NETWORK_ERROR
                    : "ssl_pinning".equals(transportStatus) ? ErrorType.SSL_ERROR
                    : "parse".equals(transportStatus) ? ErrorType.PARSE_ERROR
                    : ErrorType.UNKNOWN_ERROR;
            return;
        }
        try {
            // The body's own status decides, whatever the transport said; a missing status is
            // SERVER_ERROR.
            status = "ok".equals(json.optString("status")) ? ErrorType.OK : ErrorType.SERVER_ERROR;
            JSONArray codes = json.optJSONArray("errors");
            for (int i = 0; codes != null && i < codes.length(); i++) {
                errors.add(FieldError.fromServerCode(codes.getString(i)));
            }
            JSONArray fields = json.optJSONArray("validation_errors");
            for (int i = 0; fields != null && i < fields.length(); i++) {
                JSONObject item = fields.getJSONObject(i);
                errors.add(FieldError.fromValidation(item.getString("field"), item.getString("code")));
            }
            if (status == ErrorType.OK) {
                // Subclass bodies are parsed only on OK; a JSONException here or from a malformed
                // error item makes the status PARSE_ERROR, while errors already collected stay.
                parseBody(json);
            }
        } catch (JSONException e) {
            status = ErrorType.PARSE_ERROR;
        }
    }

    protected void parseBody(JSONObject json) throws JSONException {
    }

    /**
     * True when the server reported the given code.
     */
    public final boolean hasError(String code) {
        for (FieldError error : errors) {
            // code must not be null; errors without a code never match.
            if (code.equals(error.code)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + status + ", " + errors + "}";
    }
}
