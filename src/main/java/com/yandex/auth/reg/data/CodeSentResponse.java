/*
 * Adds no body fields; status and errors come from BaseResponse.parse.
 */
package com.yandex.auth.reg.data;

public class CodeSentResponse extends BaseResponse {
}
