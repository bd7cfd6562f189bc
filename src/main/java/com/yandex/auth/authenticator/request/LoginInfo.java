package com.yandex.auth.authenticator.request;

import com.yandex.auth.login.AuthToken;

/**
 * Result of a session login: the token, the social provider (domain, null for a plain login) and
 * the display name used as the login.
 */
public final class LoginInfo {
	public final AuthToken authToken;
	public final String domain;
	public final String login;

	public LoginInfo(AuthToken authToken, String domain, String login) {
		this.authToken = authToken;
		this.domain = domain;
		this.login = login;
	}
}
