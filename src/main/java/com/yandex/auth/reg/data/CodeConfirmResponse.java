/*
 * Adds nothing to BaseResponse: callers read only its status and errors.
 */
package com.yandex.auth.reg.data;

public class CodeConfirmResponse extends BaseResponse {
}
