/*
 * Checks that the host app's manifest and build meet the account-manager library's requirements.
 * Each problem is reported through a ManifestVerifier, and later checks still run after a failed
 * one. After checking that the ConfigData class is present, execute loads one PackageInfo with
 * permissions and checks these in a fixed order: install location, debug or release credential
 * permissions, the library version meta-data, the provider and authenticator service, the required
 * activities, services, receivers and intent filters, and finally the communication, internet and
 * account permissions. A NameNotFoundException or NullPointerException thrown anywhere in that
 * sequence skips every check after it and goes to reportException.
 */
package com.yandex.auth.config;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.sync.AmDetector;
import com.yandex.auth.sync.command.Command;
import com.yandex.auth.util.AndroidUtils;
import com.yandex.auth.util.ContextHolder;

import java.util.Collection;
import java.util.Locale;

public class AmVerificationTask extends Command
{
	/**
	 * Log tag, also handed to the Command superclass as this task's name.
	 */
	private static final String LOG_TAG = AndroidUtils.makeLogTag(AmVerificationTask.class);

	/**
	 * Only used to build the ManifestVerifier at the start of each execute call.
	 */
	private final AuthAppConfig config;

	public AmVerificationTask(AuthAppConfig config)
	{
		super(LOG_TAG);
		this.config = config;
	}

	/**
	 * The ConfigData class check runs before the context check, so a missing class is reported
	 * even when there is no context to inspect the package with.
	 */
	@Override
	public final void execute()
	{
		final ContextHolder holder = ContextHolder.getInstance();
		final ManifestVerifier verifier = new ManifestVerifier(holder, config);
		if (!AuthHelper.isClassAvailable("com.yandex.auth.ConfigData"))
		{
			verifier.reportError(String.format(
					"AM verification error: Can't find class %s in classpath. It is needed to pass across AM instances. " +
							"Make sure that you have following line in your proguard-project.txt: " +
							"%n -keep class com.yandex.auth.** { ; }",
					"com.yandex.auth.ConfigData"));
		}
		try
		{
			// With no context there is no PackageManager, so the manifest checks are skipped
			// silently.
			if (null == verifier.context)
			{
				return;
			}
			final PackageManager pm = verifier.context.getPackageManager();
			// GET_PERMISSIONS fills in the requested and declared permission arrays, which the
			// usesPermission and declaresPermission checks below read from.
			final PackageInfo pi = pm.getPackageInfo(verifier.packageName, PackageManager.GET_PERMISSIONS);
			// An IllegalStateException is rethrown so it leaves execute. Any other exception from
			// reading installLocation is swallowed, and the remaining checks go on.
			try
			{
				if (pi.installLocation != PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY)
				{
					verifier.reportError("AM verification error: 'android:installLocation' must be set to 'internalOnly'.");
				}
			}
			catch (IllegalStateException ise)
			{
				throw ise;
			}
			catch (Exception e)
			{
				// ignore
			}
			// Both flags are true when the permission is missing. Example: a release app (debug
			// false) that uses only the DEBUG permission gives debug flag false and release flag
			// true. The first check and the debug check are skipped, and only the
			// release-permission error is reported.
			boolean shouldDeclareReadCredentialsPermDebug =
					!ManifestVerifier.usesPermission(pi, "com.yandex.permission.READ_CREDENTIALS_DEBUG");
			boolean shouldDeclareReadCredentials =
					!ManifestVerifier.usesPermission(pi, "com.yandex.permission.READ_CREDENTIALS");
			if (shouldDeclareReadCredentialsPermDebug && shouldDeclareReadCredentials)
			{
				verifier.reportError(String.format(
						"AM verification error: Permission %s is not used in manifest. It is needed for %s",
						"com.yandex.permission.READ_CREDENTIALS",
						"secure communication between account providers for backup."));
			}
			if (verifier.debug && shouldDeclareReadCredentialsPermDebug)
			{
				verifier.reportError(
						"Can't find debug permission in debug application. AM verification error: " +
								"It seems that build type of application (release/debug) doesn't match " +
								"declared permissions in AndroidManifest.xml for AccountManager.");
			}
			if (!verifier.debug && shouldDeclareReadCredentials)
			{
				verifier.reportError(
						"Can't find release permission in release application. AM verification error: " +
								"It seems that build type of application (release/debug) doesn't match " +
								"declared permissions in AndroidManifest.xml for AccountManager.");
			}
			float manifestLibVersion = AmDetector.getLibraryVersion(pm, verifier.packageName);
			// The expected version comes from a constant string. The manifest value is compared
			// with a 0.001 tolerance rather than exact float equality.
			float libVersion = Float.valueOf("462.3051");

			// Any manifest value below 1 gets the add-meta-data message instead of a mismatch.
			// Otherwise a manifest value of 462.30 differs from 462.3051 by 0.0051, which is above
			// 0.001, so it is reported as wrong.
			if (manifestLibVersion < 1)
			{
				verifier.reportError(ManifestVerifier.formatMessage(
						"AM verification error: Add into manifest <meta-data " +
								"android:name=\"com.yandex.auth.VERSION\" " +
								"android:value=\"%s\" />",
						libVersion));
			}
			else if (Math.abs(manifestLibVersion - libVersion) > 0.001f)
			{
				verifier.reportError(ManifestVerifier.formatMessage(
						"AM verification error: Wrong meta data value, got %s, but expected is %s ",
						manifestLibVersion, libVersion));
			}

			// More than one provider is reported but each is still verified by the loop. An empty
			// result is passed as null, because the loop would otherwise never reach
			// verifyProvider.
			final Collection<ProviderInfo> secureIpcServices = AmDetector.findPackageProviders(pm, verifier.packageName);
			if (secureIpcServices.size() > 1)
			{
				verifier.reportError(String.format(
						Locale.US,
						"AM verification error: Expected 1 AM provider, but detected %d: [%s]",
						secureIpcServices.size(),
						secureIpcServices));
			}
			else if (secureIpcServices.isEmpty())
			{
				verifier.verifyProvider(null);
			}
			for (ProviderInfo curr : secureIpcServices)
			{
				verifier.verifyProvider(curr);
			}

			// Same pattern as the providers: a count above one is reported, each found service is
			// verified, and an empty result reaches verifyService as null.
			final Collection<ResolveInfo> authenticatorServices = AmDetector.findAuthenticatorServices(pm, verifier.packageName);
			if (authenticatorServices.size() > 1)
			{
				verifier.reportError(String.format(
						Locale.US,
						"AM verification error: Expected 1 AM service, but detected %d: [%s]",
						authenticatorServices.size(),
						authenticatorServices));
			}
			else if (authenticatorServices.isEmpty())
			{
				verifier.verifyService(pm, null);
			}
			for (ResolveInfo curr : authenticatorServices)
			{
				verifier.verifyService(pm, curr);
			}

			// services:
			// BackupAccountsService
			final ComponentName backupAccountsComponent = verifier
					.verifyComponent(pm, "com.yandex.auth.sync.BackupAccountsService", "accounts backup",
							ManifestVerifier.ConfigKeys.SERVICE, false);
			// getServiceInfo is called on the component returned by verifyComponent. Its
			// NameNotFoundException is caught here, so a missing service counts as missing
			// contacts metadata instead of aborting the remaining checks through the outer catch.
			boolean hasContactsMetadata = false;
			try
			{
				final Bundle serviceMetaData = pm.getServiceInfo(backupAccountsComponent, PackageManager.GET_META_DATA)
						.metaData;
				hasContactsMetadata =
						(serviceMetaData != null) && (serviceMetaData.get("android.provider.CONTACTS_STRUCTURE") != null);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				hasContactsMetadata = false;
			}
			if (!hasContactsMetadata)
			{
				verifier.reportError("AM verification error" +
						": There is no contacts metadata in BackupAccountsService declaration " +
						"please copy \n" + "<meta-data\n" + "android:name=\"android.provider.CONTACTS_STRUCTURE\"\n" +
						"android:resource=\"@xml/contacts\" />\n" +
						"to declaration of " +
						"com.yandex.auth.sync.BackupAccountsService" + " in AndroidManifest.xml");
			}

			// AccountListActivity
			int keyActivity = ManifestVerifier.ConfigKeys.ACTIVITY;
			verifier.verifyComponent(pm, "com.yandex.auth.AccountListActivity", "to display list of accounts", keyActivity,
					false);

			// RegistrationFragmentsActivity
			verifier.verifyComponent(pm, "com.yandex.auth.reg.RegistrationFragmentsActivity", "users registration",
					keyActivity, true);

			// WebViewActivity
			verifier.verifyComponent(pm, "com.yandex.auth.WebViewActivity",
					"social authorization and displaying license agreement", keyActivity, false);

			// SocialBindActivity
			verifier.verifyProtectedComponent(pm, "com.yandex.auth.SocialBindActivity", "social accounts binding",
					keyActivity, true, verifier.getBackupPermission());

			// WebViewActivity ["http://portal.example"]
			verifier.checkIntentFilter(pm, "com.yandex.auth.WebViewActivity",
					verifier.createIntentFilter(Intent.ACTION_VIEW, "http://portal.example", Intent.CATEGORY_DEFAULT),
					keyActivity, false);

			// WebViewActivity ["https://portal.example"]
			verifier.checkIntentFilter(pm, "com.yandex.auth.WebViewActivity",
					verifier.createIntentFilter(Intent.ACTION_VIEW, "https://portal.example", Intent.CATEGORY_DEFAULT),
					keyActivity, false);

			// AuthenticatorActivity
			verifier.verifyComponent(pm, "com.yandex.auth.AuthenticatorActivity", "authenticate users.",
					keyActivity, true);

			// AuthenticatorActivity [com.yandex.intent.ADD_ACCOUNT, android.intent.category.DEFAULT]
			verifier.verifyIntentFilter(pm, "com.yandex.auth.AuthenticatorActivity",
					verifier.createIntentFilter("com.yandex.intent.ADD_ACCOUNT", null, Intent.CATEGORY_DEFAULT),
					keyActivity);

			// receiver:
			// SystemEventHandler
			verifier.verifyComponent(pm, "com.yandex.auth.SystemEventHandler", "reaction to system events",
					ManifestVerifier.ConfigKeys.RECEIVER, true);

			// SystemEventHandler [com.yandex.accounts.LOGIN_ACCOUNTS_CHANGED, no data/scheme]
			verifier.verifyIntentFilter(pm, "com.yandex.auth.SystemEventHandler",
					verifier.createIntentFilter("com.yandex.accounts.LOGIN_ACCOUNTS_CHANGED", null, null),
					ManifestVerifier.ConfigKeys.RECEIVER);

			// SystemEventHandler [com.yandex.action.BACKUP_RETAIL, no data/scheme]
			verifier.verifyIntentFilter(pm, "com.yandex.auth.SystemEventHandler",
					verifier.createIntentFilter("com.yandex.action.BACKUP_RETAIL", null, null),
					ManifestVerifier.ConfigKeys.RECEIVER);

			// SystemEventHandler [com.yandex.action.CLEAR_RETAIL, no data/scheme]
			verifier.verifyIntentFilter(pm, "com.yandex.auth.SystemEventHandler",
					verifier.createIntentFilter("com.yandex.action.CLEAR_RETAIL", null, null),
					ManifestVerifier.ConfigKeys.RECEIVER);

			// SystemEventHandler [android.intent.action.EXTERNAL_APPLICATIONS_AVAILABLE, no data/scheme]
			verifier.verifyIntentFilter(pm, "com.yandex.auth.SystemEventHandler",
					verifier.createIntentFilter(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE, null, null),
					ManifestVerifier.ConfigKeys.RECEIVER);

			// SystemEventHandler [com.yandex.auth.action.AM_PACKAGE_ADDED, package://com.yandex.auth]
			verifier.verifyIntentFilter(pm, "com.yandex.auth.SystemEventHandler",
					verifier.createIntentFilter("com.yandex.auth.action.AM_PACKAGE_ADDED", "package://com.yandex.auth", null),
					ManifestVerifier.ConfigKeys.RECEIVER);

			// SystemEventHandler [com.yandex.auth.action.AM_PACKAGE_CHANGED, package://com.yandex.auth]
			verifier.verifyIntentFilter(pm, "com.yandex.auth.SystemEventHandler",
					verifier.createIntentFilter("com.yandex.auth.action.AM_PACKAGE_CHANGED", "package://com.yandex.auth", null),
					ManifestVerifier.ConfigKeys.RECEIVER);

			// SystemEventHandler [android.intent.action.PACKAGE_REMOVED, package://com.yandex.auth]
			verifier.verifyIntentFilter(pm, "com.yandex.auth.SystemEventHandler",
					verifier.createIntentFilter(Intent.ACTION_PACKAGE_REMOVED, "package://com.yandex.auth", null),
					ManifestVerifier.ConfigKeys.RECEIVER);
			// SystemEventHandler [android.provider.Telephony.SMS_RECEIVED, no data/scheme]
			verifier.checkIntentFilter(pm, "com.yandex.auth.SystemEventHandler",
					verifier.createIntentFilter("android.provider.Telephony.SMS_RECEIVED", null, null),
					ManifestVerifier.ConfigKeys.RECEIVER, false);

			// SystemEventHandler [android.net.conn.CONNECTIVITY_CHANGE, no data/scheme]
			verifier.checkIntentFilter(pm, "com.yandex.auth.SystemEventHandler",
					verifier.createIntentFilter(ConnectivityManager.CONNECTIVITY_ACTION, null, null),
					ManifestVerifier.ConfigKeys.RECEIVER, false);

			// AM_COMMUNICATION
			final String amCommunicationPermission =
					verifier.debug ? "com.yandex.permission.AM_COMMUNICATION_DEBUG" : "com.yandex.permission.AM_COMMUNICATION";

			// The backup permission must be both declared and used. The build-type communication
			// permission chosen just above (debug or release name, by verifier.debug) must be used
			// but not declared.
			final String amCommunicationBackup = verifier.getBackupPermission();
			boolean has = ManifestVerifier.declaresPermission(pi, amCommunicationBackup);
			if (!has)
			{
				verifier.reportError(String.format(
						"AM verification error: Permission %s is not declared in manifest. It is needed for %s",
						amCommunicationBackup,
						"secure communication between account providers for backup."));
			}
			if (!ManifestVerifier.usesPermission(pi, amCommunicationBackup))
			{
				verifier.reportError(String.format(
						"AM verification error: Permission %s is not used in manifest. It is needed for %s",
						amCommunicationBackup,
						"secure communication between account providers for backup."));
			}
			if (ManifestVerifier.declaresPermission(pi, amCommunicationPermission))
			{
				verifier.reportError(String.format(
						"AM verification error: There is no need to declare %s. " +
								"Please remove DECLARATION(<permission> element) from manifest",
						amCommunicationPermission));
			}
			if (!ManifestVerifier.usesPermission(pi, amCommunicationPermission))
			{
				verifier.reportError(
						String.format("AM verification error: You should still declare %s to be able to stop old AM.",
								amCommunicationPermission));
			}
			// Each entry of INTERNET_PERMISSIONS, and then of ACCOUNT_PERMISSIONS, must appear as
			// a used permission. Each missing one gets its own report.
			for (String internetPermission : ManifestVerifier.INTERNET_PERMISSIONS)
			{
				if (!ManifestVerifier.usesPermission(pi, internetPermission))
				{
					verifier.reportError(String.format(
							"AM verification error: Permission %s is not used in manifest. It is needed for %s",
							internetPermission, "internet communication to get tokens, authorize users etc."));
				}
			}
			for (String accountPermission : ManifestVerifier.ACCOUNT_PERMISSIONS)
			{
				if (!ManifestVerifier.usesPermission(pi, accountPermission))
				{
					verifier.reportError(String.format(
							"AM verification error: Permission %s is not used in manifest. It is needed for %s",
							accountPermission, "work with system account manager."));
				}
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Reached when the package or one of its components cannot be found. The checks after
			// the failing step are skipped.
			ManifestVerifier.reportException(verifier.debug, "AM verification error: ", e);
		}
		catch (NullPointerException e)
		{
			ManifestVerifier.reportException(verifier.debug, "AM verification error: ", e);
		}
	}
}
