/*
 * Hosts the settings screen for one widget: it reads the widget id from the launching intent and
 * binds each setting row to WidgetPreferences under that id. The listener classes in this package
 * read and change its package-private fields. Home and work arrive by three paths: point picks in
 * onActivityResult, bookmarks loaded through PlacesLoadListener, and names through onPlaceRenamed.
 * Each path updates the label, the held location and the preferences. City detection and forecast
 * availability run as async tasks that call back into onCityFound and onForecastUpdated. Each
 * onStop after a successful onCreate asks TrafficService to refresh the widget.
 */
package ru.yandex.yandextraffic.settings;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.yandex.mapkit.geometry.Point;

import java.util.Calendar;
import java.util.HashMap;

import ru.yandex.yandextraffic.R;
import ru.yandex.yandextraffic.SelectCityActivity;
import ru.yandex.yandextraffic.TrafficApplication;
import ru.yandex.yandextraffic.TrafficService;
import ru.yandex.yandextraffic.customview.MapScaleControlView;
import ru.yandex.yandextraffic.location.LocationProvider;
import ru.yandex.yandextraffic.preferences.City;
import ru.yandex.yandextraffic.preferences.NamedLocation;
import ru.yandex.yandextraffic.preferences.WidgetPreferences;
import ru.yandex.yandextraffic.tasks.CityDetectTask;
import ru.yandex.yandextraffic.tasks.ForecastTask;
import ru.yandex.yandextraffic.tasks.GeocodeTask;
import ru.yandex.yandextraffic.tasks.UuidTask;
import ru.yandex.yandextraffic.util.HtmlHighlighter;
import ru.yandex.yandextraffic.widget.TrafficWidget;
import ru.yandex.yandextraffic.widget.WidgetHelper;

public class SettingsActivity extends ru.yandex.account.ui.host.CallbackActivity implements LocationProvider.LocationCallback, CityDetectTask.CityListener, ForecastTask.ForecastListener, SettingsAuthDialog.AuthDialogListener, LogoutDialog.LogoutDialogListener, SelectCityDialog.SelectCityDialogListener, UpdatePeriodDialog.OnPeriodSelectedListener {
    /**
     * Fields without private access are read or written by listener classes in this package; for
     * example, HeaderClickListener uses appWidgetId and prefs.
     */
    View workBlock;
    Context context;

    private TextView homeLabel;
    private TextView workLabel;

    TextView cityLabel;
    private TextView cityTitle;

    private View forecastBlock;
    private SwitchCompat forecastSwitch;
    private TextView updatePeriodLabel;

    int buildLabelTaps = 0;

    /**
     * Analytics source tag. It switches to "widget" when a widget home or work action opens the
     * screen, and it is sent with bookmark and login events.
     */
    String sourceName = "widget_menu";

    AppCompatRadioButton whiteThemeButton;
    AppCompatRadioButton blackThemeButton;

    /**
     * The home and work locations currently shown. refreshPlaces compares them by reference with
     * what preferences return, while onPlaceRenamed matches them with equals.
     */
    private NamedLocation homePlace;
    private NamedLocation workPlace;

    /**
     * Set by PlacesLoadListener when the places model loads. While null, applyPlaces shows the
     * no-value text and onPlaceRenamed skips the bookmark update.
     */
    ru.yandex.places.api.Place homeBookmark;
    ru.yandex.places.api.Place workBookmark;
    /**
     * Created by field initializers, so they exist before onCreate runs; onDestroy removes
     * placesListener from the places model.
     */
    ru.yandex.places.api.PlacesListener placesListener = new PlacesLoadListener(this);
    ru.yandex.places.api.ChangeListener.ChangeCallback placesChangeListener = new PlacesChangeListener(this);
    View.OnClickListener placeClickListener = new MyPlacesAddListener(this);

    /**
     * One geocode per place is tracked. refreshPlaces starts no new one while the previous task is
     * unfinished, whereas onActivityResult cancels it.
     */
    private GeocodeTask homeGeocodeTask;
    private GeocodeTask workGeocodeTask;

    View homeBlock;

    /**
     * 0 equals AppWidgetManager.INVALID_APPWIDGET_ID, so a launch without extras keeps this value
     * and finishes in onCreate.
     */
    int appWidgetId = 0;
    /**
     * Stays null if reading the manifest meta-data below throws; reportWidgetSettings then sends
     * it as the text "null".
     */
    private Integer clientId;

    protected WidgetPreferences prefs;
    private ru.yandex.account.session.AccountSession authManager;
    ru.yandex.account.session.AccountSession.SessionListener authStateListener = new LoginListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        context = this;

        authManager = new ru.yandex.account.session.AccountSession(this);
        // Registered before the widget-id check, so it is added on the early-finish path too;
        // onDestroy removes it in both cases.
        authManager.addListener(authStateListener, true);

        // widget's id
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish(); // Не передан widget-id
            return;
        }

        // Back button
        View header = findViewById(R.id.header);
        // HeaderClickListener reads prefs, which is assigned just below, before any click can be
        // delivered.
        header.setOnClickListener(new HeaderClickListener(this));

        // Try to get UUID
        prefs = new WidgetPreferences(context);
        // UuidTask starts only when no UUID is stored. It runs in the background, and this screen
        // does not wait for it.
        if (prefs.getUuid() == null) {
            Log.d("yandexTraffic", "Starting get UUID task");
            new UuidTask(context).execute();
        }

        // Places load
        homeLabel = (TextView)findViewById(R.id.home_geo_label);
        workLabel = (TextView)findViewById(R.id.work_geo_label);

        // Shows the locations saved in preferences at once. Bookmarks that load later through
        // PlacesLoadListener may overwrite them via applyPlaces.
        refreshPlaces();

        homeBlock = findViewById(R.id.places_home);
        workBlock = findViewById(R.id.places_work);

        // Both rows share placeClickListener; the ASK_HOME_POINT and ASK_WORK_POINT handling below
        // reaches it through callOnClick.
        homeBlock.setOnClickListener(placeClickListener);
        workBlock.setOnClickListener(placeClickListener);

        // City / forecast
        cityTitle = (TextView) findViewById(R.id.setting_city);
        cityLabel = (TextView) findViewById(R.id.city_label);
        View cityToggle = findViewById(R.id.autodetect_city_trigger);
        cityToggle.setOnClickListener(new CityToggleListener(this));
        View cityBlock = findViewById(R.id.city_select_layout);
        cityBlock.setOnClickListener(new SelectCityListener(this));

        forecastBlock = findViewById(R.id.forecast_trigger_block);
        forecastSwitch = (SwitchCompat)findViewById(R.id.forecast_trigger);
        if (prefs.isForecastEnabled(appWidgetId)) {
            forecastSwitch.setChecked(true);
        } else {
            forecastSwitch.setChecked(false);
        }
        forecastSwitch.setOnClickListener(new ToggleOptionListener(this));

        // setAutodetectCity runs before the saved city is restored. When autodetection is on, it
        // may already start a location request or a city detection task.
        Integer cityId = prefs.getCityId(appWidgetId);
        boolean isAutolocation = (prefs.isAutoLocation(appWidgetId));
        setAutodetectCity(isAutolocation);
        // If a saved id has no matching City, the label and the forecast block keep their layout
        // state.
        if (cityId != null) {
            City city = City.findById(context, cityId);
            if (city != null) {
                String cityName = city.getName(context);
                cityLabel.setText(cityName);
                // true lets updateForecastVisibility queue a ForecastTask when no forecast map is
                // stored yet.
                updateForecastVisibility(true);
            }
        } else {
            // Only with no saved city: use the last known location if there is one, otherwise wait
            // for onLocationReceived.
            if (isAutolocation) {
                Location location = LocationProvider.getInstance(context).getLastLocation();
                if (location != null) {
                    Log.d("yandexTraffic", "onCityRetrieve location not null");
                    new CityDetectTask(context, appWidgetId, this, location).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Log.d("yandexTraffic", "onCityRetrieve location is null");
                    LocationProvider.getInstance(context).requestLocation(this);
                }
            }
        }

        // Если был открыт из хоум или ворк через кнопку в виджете
        Intent intent = getIntent();
        // A null savedInstanceState means first creation, so a recreated activity does not repeat
        // the simulated row tap.
        if ((intent != null) && (intent.getAction() != null) && (savedInstanceState == null)) {
            if (intent.getAction().equals("ru.yandex.yandexmaps.action.ASK_HOME_POINT")) {
                sourceName = "widget";
                homeBlock.callOnClick();
            } else if (intent.getAction().equals("ru.yandex.yandexmaps.action.ASK_WORK_POINT")) {
                sourceName = "widget";
                workBlock.callOnClick();
            }
        }

        // Logout
        View logOutBlock = findViewById(R.id.logout);
        logOutBlock.setOnClickListener(new LogoutClickListener(this));

        // Build tag
        try {
            ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            // If the app has no meta-data bundle, bundle is null here. The NullPointerException
            // caught below then leaves both the build label and clientId unset.
            int buildCode = bundle.getInt("build_number");
            TextView buildLabel = (TextView)findViewById(R.id.build_label);
            String buildName = String.valueOf(buildCode);
            buildLabel.setText(buildName);

            clientId = bundle.getInt("clid_number");
            if (clientId == null) {
                clientId = -1;
            }
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            // pass
        }

        View buildLabelClickArea = findViewById(R.id.build_label_click_area);
        buildLabelClickArea.setOnClickListener(new BuildLabelClickListener(this));

        // Day/Night mode
        whiteThemeButton = (AppCompatRadioButton) findViewById(R.id.switch_to_white_theme);
        blackThemeButton = (AppCompatRadioButton)findViewById(R.id.switch_to_black_theme);

        // 1 is the black (night) theme
        if (prefs.getTheme(appWidgetId) == 1) {
            blackThemeButton.setChecked(true);
            whiteThemeButton.setChecked(false);
        } else {
            whiteThemeButton.setChecked(true);
            blackThemeButton.setChecked(false);
        }

        findViewById(R.id.switch_to_white_theme_block).setOnClickListener(new SelectWhiteThemeListener(this));
        findViewById(R.id.switch_to_black_theme_block).setOnClickListener(new SelectBlackThemeListener(this));

        // Update period

        updatePeriodLabel = (TextView)findViewById(R.id.update_time_period);
        // 0 means manual updates; any other value is shown in minutes, e.g. 15 gives "15 "
        // followed by the minute word. onPeriodSelected formats it the same way.
        int updatePeriod = prefs.getUpdatePeriod(appWidgetId);
        if (updatePeriod == 0) {
            updatePeriodLabel.setText(getResources().getString(R.string.settings_update_period_manually));
        } else {
            updatePeriodLabel.setText(String.valueOf(updatePeriod) + " " + getResources().getString(R.string.timeMinute3));
        }

        View updatePeriodBlock = findViewById(R.id.update_time_period_block);
        updatePeriodBlock.setOnClickListener(new UpdatePeriodClickListener(this));

        // Map scale bar
        MapScaleControlView mapScaleControl = (MapScaleControlView)findViewById(R.id.map_control);
        mapScaleControl.bindMap(appWidgetId);
    }

    /**
     * Sends one "widget.set" analytics event with this widget's configuration: sign-in state, day
     * or night theme, forecast flag, widget size name and clid. It is called from the header
     * confirm path and after a back press.
     */
    final void reportWidgetSettings() {
        HashMap<String, String> params = new HashMap<String, String>();

        // auth
        String currentUser = ru.yandex.account.session.AccountSession.getCurrentAccountName();
        // An empty account name counts as signed out, the same as null.
        if ((currentUser != null) && (!currentUser.isEmpty())) {
            params.put("authorized", "true");
        } else {
            params.put("authorized", "false");
        }

        if (prefs.getTheme(appWidgetId) == 1) {
            params.put("theme", "night");
        } else {
            params.put("theme", "day");
        }

        if (prefs.isForecastEnabled(appWidgetId)) {
            params.put("traffic_forecast", "true");
        } else {
            params.put("traffic_forecast", "false");
        }

        String widgetSizeStack = WidgetHelper.getSizeName(WidgetHelper.get(context, appWidgetId));
        params.put("size", widgetSizeStack);

        params.put("clid", String.valueOf(clientId));

        TrafficApplication.logEvent("widget.set", params);
    }

    @Override
    public void onResume() {
        // The analytics session and the places sync change are paired: they are started and
        // applied here, and ended and rejected in onPause with the same activity.
        super.onResume();
        com.yandex.android.analytics.AnalyticsHub.getInstance().onStartSession(this);
        ru.yandex.places.api.PlacesRoot.loadModel().getSyncState().applyChange(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        com.yandex.android.analytics.AnalyticsHub.getInstance().onEndSession(this);
        ru.yandex.places.api.PlacesRoot.loadModel().getSyncState().rejectChange(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // forecastBlock is also unset on that path, so the guard covers both.
        if (prefs == null) return; // finished in onCreate without a widget id
        // Выключаем прогноз, если его блок скрыт
        if (forecastBlock.getVisibility() == View.GONE) {
            prefs.setForecastEnabled(appWidgetId, false);
        }

        // При любом выходе из окна настроек обновляем виджет
        Intent intent = new Intent(context, TrafficService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setAction("ru.yandex.yandextraffic.intent.refresh");
        // The SETTINGS refresh source tells TrafficService that the request came from this screen.
        intent.putExtra("ru.yandex.yandextraffic.intent.refresh_source", TrafficService.RefreshSource.SETTINGS);

        context.startService(intent);
    }

    @Override
    public void onDestroy() {
        // Also reached after the early finish in onCreate, where authStateListener was already
        // registered.
        super.onDestroy();
        ru.yandex.account.session.AccountSession.removeGlobalListener(authStateListener);
        ru.yandex.places.api.PlacesRoot.loadModel().removeListener(placesListener);
    }

    @Override
    public void onBackPressed() {
        // The analytics event is sent after the default back handling. Unlike the header path,
        // this sets no result code and does not mark the widget as on screen.
        super.onBackPressed();
        reportWidgetSettings();
    }

    /**
     * Reloads home and work from preferences and updates a label only when preferences return a
     * different object from the one held. An empty or placeholder name is shown as "lat, lon"
     * while GeocodeTask resolves it. If a geocode for that place is still running, the label is
     * left as is, although the held location is already replaced. Otherwise the stored name is
     * shown directly.
     */
    private void refreshPlaces() {
        NamedLocation tempHomePlace = prefs.getHomeLocation(appWidgetId);
        if (tempHomePlace != null && tempHomePlace != homePlace) {
            homePlace = tempHomePlace;
            if (homePlace.getName().isEmpty() || isPlaceholderName(homePlace.getName())) {
                if ((homeGeocodeTask == null) || homeGeocodeTask.getStatus() == AsyncTask.Status.FINISHED) {
                    homeLabel.setText(homePlace.getLatitude() + ", " + homePlace.getLongitude());
                    setPlaceLabel(homeLabel, true);
                    homeGeocodeTask = new GeocodeTask(this, homePlace);
                    homeGeocodeTask.execute();
                }
            } else {
                homeLabel.setText(homePlace.getName());
                setPlaceLabel(homeLabel, true);
            }
        }

        NamedLocation tempWorkPlace = prefs.getWorkLocation(appWidgetId);
        if ((tempWorkPlace != null) && (tempWorkPlace != workPlace)) {
            workPlace = tempWorkPlace;
            if (workPlace.getName().isEmpty() || isPlaceholderName(workPlace.getName())) {
                if ((workGeocodeTask == null) || workGeocodeTask.getStatus() == AsyncTask.Status.FINISHED) {
                    workLabel.setText(workPlace.getLatitude() + ", " + workPlace.getLongitude());
                    setPlaceLabel(workLabel, true);
                    workGeocodeTask = new GeocodeTask(this, workPlace);
                    workGeocodeTask.execute();
                }
            } else {
                workLabel.setText(workPlace.getName());
                setPlaceLabel(workLabel, true);
            }
        }
    }

    /**
     * A name containing this marker character counts as unresolved; refreshPlaces then geocodes it
     * and applyPlaces rereads preferences.
     */
    private boolean isPlaceholderName(String name) {
        return name.contains("Ð");
    }

    /**
     * Copies home and work bookmarks into the labels and preferences. A bookmark counts only when
     * hasRecord() is true, getShortAddress() is non-empty and getPoint() is non-null. Otherwise
     * the label is reset to "no value".
     */
    void applyPlaces() {
        if ((homeBookmark != null) && homeBookmark.hasRecord() && (homeBookmark.getShortAddress() != null) && !homeBookmark.getShortAddress().isEmpty() && (homeBookmark.getPoint() != null)) {
            Point point = homeBookmark.getPoint();
            String latitude = String.valueOf(point.getLatitude());
            String longitude = String.valueOf(point.getLongitude());
            String name = homeBookmark.getShortAddress();
            homeLabel.setText(name);
            setPlaceLabel(homeLabel, true);
            // The first NamedLocation argument is the point's latitude, the same order as in
            // onActivityResult.
            homePlace = new NamedLocation(latitude, longitude, name);
            WidgetPreferences.applyHomeLocation(context, prefs, homeBookmark);
        } else {
            // Without a usable bookmark the label gets the no-value text, replacing any location
            // that refreshPlaces showed from preferences.
            setPlaceLabel(homeLabel, false);
        }

        if ((workBookmark != null) && (workBookmark.hasRecord()) && workBookmark.getShortAddress() != null && !workBookmark.getShortAddress().isEmpty() && (workBookmark.getPoint() != null)) {
            Point point = workBookmark.getPoint();
            String latitude = String.valueOf(point.getLatitude());
            String longitude = String.valueOf(point.getLongitude());
            String name = workBookmark.getShortAddress();
            workLabel.setText(name);
            setPlaceLabel(workLabel, true);
            workPlace = new NamedLocation(latitude, longitude, name);
            WidgetPreferences.applyWorkLocation(context, prefs, workBookmark);
        } else {
            setPlaceLabel(workLabel, false);
        }

        // Checks the label text rather than the bookmarks, so a placeholder left in either label
        // also triggers refreshPlaces. refreshPlaces acts only on locations it sees as changed.
        if (isPlaceholderName(homeLabel.getText().toString()) || isPlaceholderName(workLabel.getText().toString())) {
            refreshPlaces();
        }
    }

    /**
     * With true, the caller has already set the text and only the style changes. With false, the
     * text is also replaced by the no-value string.
     */
    private void setPlaceLabel(TextView label, boolean setted) {
        if (setted) {
            label.setAllCaps(false);
            label.setTextColor(getResources().getColor(R.color.setting_disabled));
        } else {
            label.setAllCaps(true);
            label.setTextColor(getResources().getColor(R.color.alerts_buttons_text_color));
            label.setText(R.string.settings_place_no_value);
        }
    }

    @Override
    public void onCityFound(String cityName) {
        cityLabel.setText(cityName);
        updateForecastVisibility(true);
    }

    /**
     * When a forecast map is stored, shows the block and syncs the switch with the saved flag.
     * Otherwise it hides the block and, if forceTrigger is true and a city is set, queues a
     * ForecastTask on the serial executor. That task's onForecastUpdated reruns this with false,
     * so a map still missing afterwards does not start another task.
     */
    void updateForecastVisibility(boolean forceTrigger) {

        if (prefs.getPointMap(appWidgetId) != null) {
            forecastBlock.setVisibility(View.VISIBLE);

            if (prefs.isForecastEnabled(appWidgetId)) {
                forecastSwitch.setChecked(true);
            } else {
                forecastSwitch.setChecked(false);
            }
        } else {
            if (forceTrigger && (prefs.getCityId(appWidgetId) != null)) {
                // Определение наличия прогноза (async)
                new ForecastTask(context, this, appWidgetId).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
            forecastBlock.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request 121 is the city picker opened by onChooseCity; an id of -1 means none was
        // returned.
        if ((requestCode == 121) && (resultCode == RESULT_OK)) {
            // Возвращено выбранное значение
            int cityId = intent.getIntExtra("ru.yandex.yandextraffic.selectcityactivity.city_id", -1);
            if (cityId != -1) {
                City city = City.findById(context, cityId);
                if (city != null) {
                    String cityName = city.getName(context);
                    cityLabel.setText(cityName);
                    prefs.setCityId(appWidgetId, cityId);
                    updateForecastVisibility(true);
                }
            }
        } else if ((intent != null) && (intent.getAction() != null) && intent.getAction().equals("ru.yandex.yandexmaps.action.ASK_POINT_TO_SEND")) {
            // getExtras must be non-null here, and the lon and lat extras are kept as strings.
            Bundle b = intent.getExtras();
            String longitude = b.getString("lon");
            String latitude = b.getString("lat");

            if (requestCode == 300) {
                // The empty name marks the place as unresolved until GeocodeTask names it; the
                // coordinates are shown meanwhile.
                homePlace = new NamedLocation(latitude, longitude, "");

                homeLabel.setText(latitude + ", " + longitude);
                setPlaceLabel(homeLabel, true);

                // Стартуем таск на обратный геокод
                if ((homeGeocodeTask != null) && (homeGeocodeTask.getStatus() != AsyncTask.Status.FINISHED)) {
                    homeGeocodeTask.cancel(true);
                }
                homeGeocodeTask = new GeocodeTask(this, homePlace);
                homeGeocodeTask.execute();

                prefs.setHomeLocation(appWidgetId, homePlace);
            }

            if (requestCode == 400) {
                workPlace = new NamedLocation(latitude, longitude, "");

                workLabel.setText(latitude + ", " + longitude);
                setPlaceLabel(workLabel, true);

                // Стартуем таск на обратный геокод
                if ((workGeocodeTask != null) && (workGeocodeTask.getStatus() != AsyncTask.Status.FINISHED)) {
                    workGeocodeTask.cancel(true);
                }
                workGeocodeTask = new GeocodeTask(this, workPlace);
                workGeocodeTask.execute();

                prefs.setWorkLocation(appWidgetId, workPlace);
            }

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("source", sourceName);
            if (requestCode == 400) {
                params.put("type", "work");
            } else if (requestCode == 300) {
                params.put("type", "home");
            }

            TrafficApplication.logEvent("my-places.add-bookmark", params);
        }
    }

    final void showUsername(String username) {

        View authBlock = findViewById(R.id.auth_block);
        TextView login = (TextView)findViewById(R.id.username);

        if ((username != null) && (username.length() > 0)) {
            login.setText(HtmlHighlighter.highlight(username, username));
            authBlock.setVisibility(View.VISIBLE);
        } else {
            authBlock.setVisibility(View.GONE);
        }
    }

    /**
     * Applies a new name to home or work. Home is matched first by equals, so a location equal to
     * both renames only home. The stored location keeps its coordinates and takes the new name,
     * the last-update marker is cleared, and the label is restyled. A loaded bookmark gets the
     * same point and name. Coordinates are parsed with Double.parseDouble, so non-numeric strings
     * throw NumberFormatException.
     */
    public void onPlaceRenamed(NamedLocation location, String alternativeName) {

        if (location.equals(homePlace)) {
            homePlace = new NamedLocation(location.getLatitude(), location.getLongitude(), alternativeName);
            prefs.setHomeLocation(appWidgetId, homePlace);
            prefs.setLastUpdateToHome(appWidgetId, null);

            homeLabel.setText(alternativeName);
            setPlaceLabel(homeLabel, true);

            Point point = new Point(Double.parseDouble(location.getLatitude()), Double.parseDouble(location.getLongitude()));

            if (homeBookmark != null) {
                homeBookmark.update(point, alternativeName, alternativeName);
            }
        } else if (location.equals(workPlace)) {
            workPlace = new NamedLocation(location.getLatitude(), location.getLongitude(), alternativeName);
            prefs.setWorkLocation(appWidgetId, workPlace);
            prefs.setLastUpdateToWork(appWidgetId, null);

            workLabel.setText(alternativeName);
            setPlaceLabel(workLabel, true);

            Point point = new Point(Double.parseDouble(location.getLatitude()), Double.parseDouble(location.getLongitude()));

            if (workBookmark != null) {
                workBookmark.update(point, alternativeName, alternativeName);
            }
        }
    }

    /**
     * Updates the switch, icon and title color, and on true starts city detection. It does not
     * write the auto-location preference; onChooseCity does that separately.
     */
    void setAutodetectCity(boolean status) {
        SwitchCompat switcher = (SwitchCompat)findViewById(R.id.autodetect_city_trigger);
        ImageView cityIcon = (ImageView)findViewById(R.id.setting_city_icon);
        if (status) {
            switcher.setChecked(true);
            cityIcon.setImageResource(R.drawable.detected_city_disabled);
            cityTitle.setTextColor(getResources().getColor(R.color.setting_disabled));

            Location location = LocationProvider.getInstance(context).getLastLocation();
            Calendar now = Calendar.getInstance();
            // 300000 ms is five minutes. A fix from 2 minutes ago (120000 ms) is reused at once,
            // while one from 6 minutes ago (360000 ms) triggers a new location request.
            if ((location != null) && (now.getTimeInMillis() - location.getTime() < 300000L)) {
                // Выполняем детект города по координатам немедленно
                new CityDetectTask(context, appWidgetId, this, location).execute();
            } else {
                // Для города следует определить местоположение
                LocationProvider.getInstance(context).requestLocation(this);
            }
        } else {
            switcher.setChecked(false);
            cityIcon.setImageResource(R.drawable.detected_city);
            cityTitle.setTextColor(getResources().getColor(R.color.widget_primary_text_color));
        }
    }

    @Override
    public void onLocationReceived(Location location) {
        new CityDetectTask(context, appWidgetId, this, location).execute();
    }

    @Override
    public void onForecastUpdated() {
        updateForecastVisibility(false);
    }

    @Override
    public void onChooseCity() {
        // Auto locate off
        setAutodetectCity(false);
        prefs.setAutoLocation(appWidgetId, false);

        Intent intent = new Intent(context, SelectCityActivity.class);
        startActivityForResult(intent, 121);
    }

    @Override
    public void onCitySelectCancelled() {
        finish();
    }

    @Override
    public void onLogoutConfirmed() {

        for (TrafficWidget widget : WidgetHelper.getAll()) {
            int widgetId = widget.getAppWidgetId();
            prefs.setHomeLocation(widgetId, null);
            prefs.setWorkLocation(widgetId, null);
            prefs.setLastJamsHomeTime(widgetId, null);
            prefs.setLastJamsWorkTime(widgetId, null);
        }

        homeLabel.setText(R.string.settings_place_no_value);
        setPlaceLabel(homeLabel, false);

        workLabel.setText(R.string.settings_place_no_value);
        setPlaceLabel(workLabel, false);

        // hide logout block
        showUsername("");

        authManager.logOut();
    }

    @Override
    public void onPeriodSelected(int period) {
        prefs.setUpdatePeriod(appWidgetId, period);
        if (period == 0) {
            updatePeriodLabel.setText(getResources().getString(R.string.settings_update_period_manually));
        } else {
            updatePeriodLabel.setText(String.valueOf(period) + " " + getResources().getString(R.string.timeMinute3));
        }
    }

    @Override
    public void onLoginRequested() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("source", sourceName);
        TrafficApplication.logEvent("login.open-login-view", params);

        authManager.registerDefaultListener();
    }
}
