/*
 * Lets the user turn a route on and pick home and work points for a widget, then passes them on to
 * the time screen. onCreate reads the widget id, city and size from the intent. If the stored
 * widget has the same city and a route enabled, it restores the stored points and starts
 * background address lookups for them. Picked points come back through onActivityResult, with
 * request code 300 for home and 400 for work. Each pick replaces the location, shows its raw
 * coordinates at once and starts a lookup, whose result can reach the screen through
 * updateAddressSummary. onRouteVerified either shows a failure dialog or opens the time screen. A
 * RESULT_OK from the time screen finishes this screen with RESULT_OK too.
 */
package ru.yandex.yandextraffic.preferences;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Button;
import android.widget.Toast;

import ru.yandex.yandextraffic.InstallMapsDialog;
import ru.yandex.yandextraffic.R;
import ru.yandex.yandextraffic.tasks.AddressLookupTask;
import ru.yandex.yandextraffic.widgets.WidgetSize;

public class RoutePreferencesActivity extends PreferenceActivity
{
    public WidgetStorage settings;

    public int widgetId;
    private int cityId;

    /**
     * Null until a point is restored from storage or picked by the user.
     */
    public NamedLocation homeLocation = null;
    public NamedLocation workLocation = null;

    public CheckBoxPreference enableRoutePreference;
    private Preference homeAddressPreference;
    private Preference workAddressPreference;
    private Preference showRoutePreference;


    private Button placeWidgetButton;


    /**
     * Kept so that a newer pick can cancel a lookup still running for the point it replaces.
     */
    private AddressLookupTask homeLookupTask;
    private AddressLookupTask workLookupTask;


    private WidgetSize pluginType;

    private Intent resultIntent;

    public static void openInstallMapsDialog(RoutePreferencesActivity context)
    {
        Intent intent = new Intent(context, InstallMapsDialog.class);
        context.startActivity(intent);
    }

    public static void showToast(RoutePreferencesActivity activity, int textId)
    {
        Toast.makeText(activity,
                textId,
                Toast.LENGTH_SHORT).show();
    }

    public void updateAddressSummary(NamedLocation p, String s)
    {
        // The summary is chosen by comparing the point with the current home and work locations;
        // if it matches neither, no summary changes.
        if (p.equals(homeLocation))
        {
            homeAddressPreference.setSummary(s);
        }

        else if (p.equals(workLocation))
        {
            workAddressPreference.setSummary(s);
        }
    }

    public void onRouteVerified(boolean res)
    {
        // On failure the user stays on this screen after closing the dialog, so the points can be
        // changed.
        if (res == false)
        {
            AlertDialog.Builder routeFailedDialogBuilder = new AlertDialog.Builder(this);

            routeFailedDialogBuilder.setTitle(R.string.routeVerifyingProgressMessage);
            routeFailedDialogBuilder.setMessage(R.string.routeVerifyingFailed);
            routeFailedDialogBuilder.setNegativeButton(R.string.routeVerifyinFailedCloseButtonText,
                    new RouteFailedCloseListener());

            AlertDialog dialog = routeFailedDialogBuilder.create();
            dialog.show();
        }

        else
        {
            // The pair always goes from home to work, with direction ToWork.
            startTimePreferences(enableRoutePreference.isChecked(),
                    new LocationPair(homeLocation,
                            workLocation,
                            Direction.ToWork));
        }

    }

    /**
     * The pair is attached only when enabled is true; the time screen reads it only in that case.
     */
    public void startTimePreferences(boolean enabled, LocationPair pair)
    {
        // показать интент выбора времени

        Intent i = new Intent(RoutePreferencesActivity.this, TimePreferencesActivity.class);
        i.putExtra("appWidgetId", widgetId);
        i.putExtra("cityId", cityId);
        i.putExtra("pluginType", pluginType.toString());
        i.putExtra("routeEnabled", enabled);
        if (enabled)
        {
            i.putExtra("locationPair", pair);
        }
        startActivityForResult(i, 200);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Completing the time step completes the whole setup, so this screen also finishes and
        // returns the widget id.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, resultIntent);
            finish();
        }

        else
        {
            // A pick that returns no data changes nothing.
            if (data != null)
            {
                Bundle extras = data.getExtras();

                if ((data.getAction().equals(
                        "ru.yandex.yandexmaps.action.ASK_POINT_TO_SEND")))
                {
                    String Lon = extras.getString("lon");
                    String Lat = extras.getString("lat");

                    if (requestCode == 300)
                    {
                        homeLocation = new NamedLocation(Lat, Lon, null);
                        // Shows the coordinates right away, for example "55.75, 37.62", until a
                        // lookup result replaces them.
                        homeAddressPreference.setSummary(Lat + ", " + Lon);

                        // A lookup still running for the previous home point is cancelled before
                        // the new one starts.
                        if (homeLookupTask != null &&
                            (homeLookupTask.getStatus() != AsyncTask.Status.FINISHED))
                        {
                            homeLookupTask.cancel(true);
                        }
                        homeLookupTask = new AddressLookupTask(this, homeLocation);
                        homeLookupTask.execute();
                    }

                    if (requestCode == 400)
                    {
                        workLocation = new NamedLocation(Lat, Lon, null);
                        workAddressPreference.setSummary(Lat + ", " + Lon);

                        // Same replacement rule as for home, applied to the work point.
                        if (workLookupTask != null &&
                            (workLookupTask.getStatus() != AsyncTask.Status.FINISHED))
                        {
                            workLookupTask.cancel(true);
                        }
                        workLookupTask = new AddressLookupTask(this, workLocation);
                        workLookupTask.execute();
                    }
                }
            }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = new WidgetStorage(this);
        setTitle(R.string.routeTitle);

        addPreferencesFromResource(R.xml.route_preferences);

        Bundle extras = getIntent().getExtras();
        widgetId = extras.getInt("appWidgetId");
        cityId = extras.getInt("cityId");
        pluginType = WidgetSize.valueOf(extras.getString("pluginType"));
        resultIntent = new Intent();
        resultIntent.putExtra("appWidgetId", widgetId);
        // Default result, so backing out of this screen reports cancellation to the city list.
        setResult(RESULT_CANCELED);

        enableRoutePreference = (CheckBoxPreference)findPreference("enableRoute");
        homeAddressPreference = findPreference("homeAddress");
        workAddressPreference = findPreference("workAddress");
        showRoutePreference = findPreference("showRoute");

        // Stored values are reused only when this widget was saved with the same city; for a
        // different city, the preferences start from their XML defaults.
        Integer thisCityId = settings.getCityId(widgetId);
        if (settings.hasWidget(widgetId) && thisCityId != null && thisCityId.intValue() == cityId)
        {
            boolean enabled = settings.isRouteEnabled(widgetId);
            enableRoutePreference.setChecked(enabled);
            if (enabled)
            {
                homeLocation =  settings.getHomeLocation(widgetId);
                homeAddressPreference.setSummary(
                        homeLocation.getLatitude() + ", " + homeLocation.getLongitude());

                workLocation = settings.getWorkLocation(widgetId);
                workAddressPreference.setSummary(
                        workLocation.getLatitude() + ", " + workLocation.getLongitude());
                // The lookups start after the summaries show coordinates, so the found addresses
                // can replace them when they arrive.
                homeLookupTask = new AddressLookupTask(this, homeLocation);
                homeLookupTask.execute();
                workLookupTask = new AddressLookupTask(this, workLocation);
                workLookupTask.execute();
            }
        }

        homeAddressPreference.setOnPreferenceClickListener(new HomeAddressClickListener(this));
        workAddressPreference.setOnPreferenceClickListener(new WorkAddressClickListener(this));
        showRoutePreference.setOnPreferenceClickListener(new ShowRouteClickListener(this));

        // The button exists only in this layout, so it is looked up after setContentView.
        setContentView(R.layout.route_prefereneces);
        placeWidgetButton = (Button)findViewById(R.id.placeWidgetButton);

        placeWidgetButton.setOnClickListener(new PlaceWidgetClickListener(this));

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
}
