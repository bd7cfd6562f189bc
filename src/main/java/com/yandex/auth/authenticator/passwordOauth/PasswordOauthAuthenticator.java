/*
 * Empty final subclass of BaseAuthenticator that adds no fields or methods of its own.
 */
package com.yandex.auth.authenticator.passwordOauth;

import com.yandex.auth.authenticator.BaseAuthenticator;

public final class PasswordOauthAuthenticator extends BaseAuthenticator {
}
