/*
 * Runs the first step of widget setup: it shows a list of cities, filtered by a text field, and
 * the chosen entry leads to either the route screen or the time screen. initialize reads the
 * widget id from the launching intent, asks the subclass for its size, and prepares a result
 * intent. That intent is returned with RESULT_OK only after a child screen reports success; until
 * then the result stays RESULT_CANCELED. If the stored settings for this widget already have a
 * route enabled, initialize jumps straight to the next step for the stored city.
 */
package ru.yandex.yandextraffic.preferences;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import ru.yandex.yandextraffic.CityListAdapter;
import ru.yandex.yandextraffic.R;
import ru.yandex.yandextraffic.widgets.WidgetSize;

public abstract class CityPreferencesActivity extends ListActivity {
    /**
     * Carries the widget id back to the caller when a child screen finishes with RESULT_OK.
     */
    public Intent resultIntent;
    public int widgetId;

    private EditText cityEditText;

    /**
     * Set in initialize from the subclass and passed to child screens by name, where
     * WidgetSize.valueOf rebuilds it.
     */
    public WidgetSize pluginType;
    private TextWatcher textWatcher = new CityTextWatcher(this);

    private void initialize() {

        setTitle(R.string.cityListName);
        setContentView(R.layout.city_preferences);
        widgetId = getIntent().getExtras().getInt("appWidgetId");
        // Every subclass must implement WidgetSizeProvider, otherwise this cast throws
        // ClassCastException.
        pluginType = ((WidgetSizeProvider) this).getSize();
        setListAdapter(
                new CityListAdapter(this,
                        City.getCities(this)));

        cityEditText = (EditText) findViewById(R.id.cityEditText);
        cityEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS |
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_NORMAL);
        cityEditText.addTextChangedListener(textWatcher);
        resultIntent = new Intent();
        resultIntent.putExtra("appWidgetId", widgetId);
        // Default result, so leaving this screen before setup is complete reports cancellation.
        setResult(RESULT_CANCELED);

        WidgetStorage storage = new WidgetStorage(this);
        // When an existing widget already has a route enabled, the list is skipped and the next
        // step opens for its stored city; this screen stays underneath and finishes when that step
        // succeeds.
        if(storage.hasWidget(widgetId) && storage.isRouteEnabled(widgetId))
        {
            Log.d("yandexTraffic", "Setting showing route as first page for routeEnabled widget");
            City city = City.findById(this, storage.getCityId(widgetId).intValue());
            openNextStep(city);
        }
    }

    public void openNextStep(City location)
    {
        // Route entries open the route screen with request 100, and all others open the time
        // screen with request 200; onActivityResult accepts either code.
        if (location.isRoute()) {
            Intent i = new Intent(this, RoutePreferencesActivity.class);
            i.putExtra("appWidgetId", widgetId);
            i.putExtra("cityId", location.getId());
            i.putExtra("pluginType", pluginType.toString());
            startActivityForResult(i, 100);
        }
        else {
            Intent i = new Intent(this, TimePreferencesActivity.class);
            i.putExtra("appWidgetId", widgetId);
            i.putExtra("cityId", location.getId());
            i.putExtra("pluginType", pluginType.toString());
            startActivityForResult(i, 200);
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if ((requestCode == 200 || requestCode == 100) && resultCode == RESULT_OK) //если время выбрали, значит страничку определяем и выбрали время
        {
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = false;

        // A first Back press with text in the filter field only clears the text. Once the field is
        // empty, Back falls through to the default handling. Repeats from a held key are ignored.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            String s = cityEditText.getText().toString().trim();
            if (!s.equals("")) {
                cityEditText.setText("");
                handled = true;
            }

        }

        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        City location = (City) getListView().getItemAtPosition(position);

        // Big widgets accept any entry directly, and other sizes do so only for Points entries.
        // For other entries, a dialog lets the user go ahead anyway or cancel, and route entries
        // get their own message.
        if(this.pluginType == WidgetSize.Big)
            openNextStep(location);
        else if (location.getType() != DisplayMode.Points){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            if (location.isRoute())
            {
                builder.setMessage(R.string.onlyRoutePoinsMessage)
                        .setCancelable(true)
                        .setNegativeButton(Html.fromHtml(getString(R.string.betterWidgetTypeAnyway)),
                                new OnlyRoutePointsAnywayListener(this, location))
                        .setPositiveButton(Html.fromHtml(getString(R.string.betterWidgetTypeNoway)),
                                new OnlyRoutePointsCancelListener(this));

            } else
            {
                builder.setMessage(R.string.betterWidgetType)
                        .setCancelable(true)
                        .setNegativeButton(Html.fromHtml(getString(R.string.betterWidgetTypeAnyway)),
                                new BetterTypeAnywayListener(this, location))
                        .setPositiveButton(Html.fromHtml(getString(R.string.betterWidgetTypeNoway)),
                                new BetterTypeCancelListener(this));
            }
            builder.create().show();

        } else
            openNextStep(location);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("yandexTraffic", "List onNewIntent" + intent.getExtras().getInt("appWidgetId"));
        this.setIntent(intent);
        // Re-runs the whole setup for the new widget id, which builds a fresh adapter and a fresh
        // result intent.
        initialize();
    }

}
