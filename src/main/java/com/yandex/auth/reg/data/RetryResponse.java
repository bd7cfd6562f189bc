/*
 * Parses the same login, uid and x-token body as SubmitResponse.
 */
package com.yandex.auth.reg.data;

public class RetryResponse extends SubmitResponse {
}
