package com.yandex.auth.authenticator;

/**
 * Adds the account login resolved for the token.
 */
public class LoginAuthResult extends AuthResult {
    public String login;
}
