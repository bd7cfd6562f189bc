package com.yandex.auth;

import android.content.Context;

import com.yandex.android.analytics.Reporter;
import com.yandex.android.startup.identifier.StartupClientIdentifierProvider;
import com.yandex.auth.accountops.AccountManagerFactory;
import com.yandex.auth.accountops.AppStartup;
import com.yandex.auth.sync.command.AccountSyncCommand;
import com.yandex.auth.util.CallerChecks;
import com.yandex.auth.util.ContextHolder;

public class YandexAccountManager {
  private static final String TAG = AuthHelper.buildLogTag(YandexAccountManager.class);
  private static boolean sIsCallerMethodChecked;

  private YandexAccountManager() {}

  public static YandexAccountManagerContract from(Context context) {
    return AccountManagerFactory.create(context, AppStartup.getConfig().amConfig);
  }

  public static YandexAccountManagerContract from(Context context, AmConfig config) {
    return AccountManagerFactory.create(context, config);
  }

  @Deprecated
  public static void enableIfNecessary(Context context, AmConfig config) {
    YandexAccountManager.getStarter(context, AuthHelper.analyticsReporter,
        AuthHelper.startupIdentifierProvider)
        .requireUid(config.config.isUidRequired())
        .start();
  }

  /**
   * <p>Initializes library if it is necessary. This method must be called from {@link
   * android.app.Application#onCreate} method and <br>must be called once per application run.
   * </p><br>
   * <p>
   * It is recommended that you never override {@link android.app.Application#onCreate}.
   * If you use override this method you need ensure that super.onCreate() is invoked.
   * </p>
   *
   * @param context             application context
   * @param analyticsTracker    analytics reporter implementation
   * @param startupDataProvider component provider
   */
  public static void enableIfNecessary(Context context, Reporter analyticsTracker,
      StartupClientIdentifierProvider startupDataProvider) {
    getStarter(context, analyticsTracker, startupDataProvider).start();
  }

  public static YandexAccountManagerStarter getStarter(Context context, Reporter analyticsTracker,
      StartupClientIdentifierProvider startupDataProvider) {
    return new YandexAccountManagerStarter(context, analyticsTracker, startupDataProvider);
  }

  /**
   * <p>Initializes library if it is necessary. This method must be called from {@link
   * android.app.Application#onCreate} method and <br>must be called once per application run.
   * </p><br>
   * <p>
   * It is recommended that you never override {@link android.app.Application#onCreate}.
   * If you use override this method you need ensure that super.onCreate() is invoked.
   * </p>
   *
   * @param context             application context
   * @param analyticsTracker    analytics reporter implementation
   * @param startupDataProvider component provider
   * @param isUidRequired       configures whether library need a UID for all accounts or not
   */
  public static void enableIfNecessary(Context context, Reporter analyticsTracker,
      StartupClientIdentifierProvider startupDataProvider, boolean isUidRequired) {
    getStarter(context, analyticsTracker, startupDataProvider)
        .requireUid(isUidRequired)
        .start();
  }

  public static void enableIfNecessary(Context context, Reporter analyticsTracker,
      StartupClientIdentifierProvider startupDataProvider, boolean isDebug, boolean isProd,
      boolean isTrackAccounts, boolean isUidRequired) {
    getStarter(context, analyticsTracker, startupDataProvider)
        .forceRelease(isDebug)
        .production(isProd)
        .trackAccounts(isTrackAccounts)
        .requireUid(isUidRequired)
        .start();
  }

  private static void checkCallerMethod(Context context, boolean throwError) {
    if (!sIsCallerMethodChecked) {
      String className = context.getApplicationInfo().className;

      if (!CallerChecks.isCalledFrom(className, "onCreate")) {
        AuthHelper.logOrThrow(TAG, "Seems AM initialization is calling not from "
            + "Application.onCreate", throwError, null);
      }

      sIsCallerMethodChecked = true;
    }
  }

  public static class YandexAccountManagerStarter {
    final Context mContext;
    protected final Reporter mAnalyticsTracker;
    protected final StartupClientIdentifierProvider mStartupProvider;
    protected boolean mIsUidRequired = false;
    protected boolean mIsForceRelease = false;
    protected boolean mIsTrackAccounts = true;
    protected boolean mIsProd = true;

    public YandexAccountManagerStarter(Context context, Reporter analyticsTracker,
        StartupClientIdentifierProvider startupProvider) {
      mContext = context;
      mAnalyticsTracker = analyticsTracker;
      mStartupProvider = startupProvider;
    }

    public YandexAccountManagerStarter requireUid() {
      return requireUid(true);
    }

    public YandexAccountManagerStarter requireUid(boolean requireUid) {
      mIsUidRequired = requireUid;
      return this;
    }

    public YandexAccountManagerStarter forceRelease() {
      return forceRelease(true);
    }

    public YandexAccountManagerStarter forceRelease(boolean forceRelease) {
      mIsForceRelease = forceRelease;
      return this;
    }

    public YandexAccountManagerStarter production(boolean isProduction) {
      mIsProd = isProduction;
      return this;
    }

    public YandexAccountManagerStarter trackAccounts(boolean trackAccounts) {
      mIsTrackAccounts = trackAccounts;
      return this;
    }

    public void start() {
      if (!CallerChecks.isAllowedCaller(mContext)) {
        return;
      }

      AccountSyncCommand.setForceRefresh(mIsTrackAccounts);
      ContextHolder.setContext(mContext);

      AppStartup.initialize(mContext, mIsForceRelease, mIsProd,
          mAnalyticsTracker, mStartupProvider, mIsUidRequired);

      checkCallerMethod(mContext, AppStartup.getConfig().amConfig.isDebugApp());
    }
  }
}
