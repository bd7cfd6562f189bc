/*
 * Declares the settings an auth client configuration exposes: app package and debug flag, theme,
 * affinity and account type, per-service OAuth client ids, secrets and hosts, payment and Yt
 * credentials, the registrator host, a compatibility check and a byte form from toBytes.
 */
package com.yandex.auth.config;

import com.yandex.auth.AmTypes;

public interface AuthAppConfig
{
	public abstract String getPackageName();
	public abstract boolean isDebugApp();
	/**
	 * The overloads that take a Service give the value for that service.
	 */
	public abstract boolean isOauthSecure(AmTypes.Service service);
	public abstract AmTypes.Theme getTheme();
	public abstract AmTypes.Service[] getServices();
	public abstract String getClientId();
	public abstract String getClientId(AmTypes.Service service);
	public abstract String getClientSecret();
	public abstract String getClientSecret(AmTypes.Service service);
	public abstract AmTypes.Affinity getAffinity();
	public abstract String getOauthHost(AmTypes.Service service);
	public abstract String getPaymentClientId();
	public abstract String getPaymentClientSecret();
	public abstract String getRegistratorHost();
	public abstract String getYtClientId();
	public abstract String getYtClientSecret();
	public abstract int getAccountType();
	public abstract boolean internalIsCompatibleConfiguration();
	public abstract byte[] toBytes();
}
