/*
 * Base activity that, on creation, reads its config from the launching intent, builds and applies
 * a theme provider, and shares the provider and config with the avatar cache and analytics
 * singletons. It then sets the subclass layout. While resumed, it registers a certificate-trust
 * listener with the pinning manager and reports lifecycle changes to analytics. The static
 * analytics result receiver is read from the intent extras on create and on resume, and cleared on
 * destroy.
 */
package com.yandex.auth.base;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.ConfigBuilder;
import com.yandex.auth.R;
import com.yandex.auth.analytics.AnalyticsInfo;
import com.yandex.auth.analytics.AnalyticsReceivers;
import com.yandex.auth.async.AsyncDispatcher;
import com.yandex.auth.network.PinningManager;
import com.yandex.auth.accountops.AvatarCache;
import com.yandex.auth.accountops.TrustIssueHandler;
import com.yandex.auth.sync.command.Command;
import com.yandex.auth.sync.command.SocialCommand;
import com.yandex.auth.ui.providers.ThemeProvider;
import com.yandex.network.pinning.TrustIssueListener;

import java.util.Arrays;
import java.util.List;

public abstract class AmActivity extends FragmentActivity implements ConfigProvider {
	public AmConfig config;
	public ThemeProvider authProvider;
	public TextView header;
	private TrustIssueListener trustIssueListener;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		trustIssueListener = new TrustIssueHandler(this.getSupportFragmentManager());
		config = ConfigBuilder.configFromActivityIntent(this);
		loadAnalyticsReceiver();
		authProvider = AuthHelper.createUiProvider(this, config);
		// Runs before setContentView, so any theme it sets is already in place when the layout is
		// inflated.
		authProvider.applyTheme(this);
		AvatarCache.getInstance().themeProvider = authProvider;
		AnalyticsInfo.getInstance().setConfig(config);
		// A layout id of zero or less skips the layout, which leaves header null and shows no back
		// button.
		if (getLayoutId() > 0) {
			setContentView(getLayoutId());
			header = (TextView)findViewById(R.id.am_header);
			if (shouldShowBackButton()) {
				View backButton = findViewById(R.id.backButton);
				if (backButton != null) {
					backButton.setVisibility(View.VISIBLE);
					backButton.setOnClickListener(new BackButtonListener(this));
				}
			}
		}
	}

	public boolean shouldShowBackButton() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Read again because the onDestroy of any AmActivity nulls the shared static receiver,
		// which would otherwise stay cleared after returning to this one.
		loadAnalyticsReceiver();
		AnalyticsReceivers.activityResumed();
		// This activity's listener is registered only while the activity is between onResume and
		// onPause.
		PinningManager.getInstance().addListener(trustIssueListener);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		PinningManager.getInstance().removeListener(trustIssueListener);
		AnalyticsReceivers.activityPaused();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AuthHelper.resultReceiver = null;
	}
	
	public abstract int getLayoutId();

	/**
	 * Fragments are tagged by class name, so an existing fragment of the same class is removed and
	 * its saved state is carried into the new one. Nothing is added when the container view is
	 * missing, and the caller must commit ft.
	 */
	public final void attachFragment(final int id, final Fragment fragment, final FragmentManager fm, final FragmentTransaction ft) {
		final View view = findViewById(id);
		final String className = fragment.getClass().getName();
		if (view != null) {
			final Fragment current = fm.findFragmentByTag(className);
			if (current != null) {
				fragment.setInitialSavedState(fm.saveFragmentInstanceState(current));
				ft.remove(current);
			} 
			ft.add(id, fragment, className);
		}
	}

	@Override
	public final AmConfig getConfig() {
		return config;
	}

	public static void registerSyncCommands() {
		final List<Command> commands = Arrays.asList(new Command[] {
				new SocialCommand()});
		AsyncDispatcher.getInstance().dispatch(commands);
	}

	private void loadAnalyticsReceiver() {
		final Bundle extras = this.getIntent().getExtras();
		if (extras != null && extras.containsKey("analytics_receiver")) {
			AuthHelper.resultReceiver = (ResultReceiver) extras.getParcelable("analytics_receiver");
		}
	}
}
