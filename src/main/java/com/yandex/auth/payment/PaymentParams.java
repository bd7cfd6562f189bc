/*
 * Contract for saving an AuthToken under a login and listing tokens by client id and login.
 */
package com.yandex.auth.payment;

import com.yandex.auth.login.AuthToken;

import java.util.List;

/**
 * Where payment tokens are kept.
 */
public interface PaymentParams {
    void saveToken(AuthToken authToken, String login);

    List<AuthToken> getTokens(String clientId, String login);
}
