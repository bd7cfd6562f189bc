/*
 * doInBackground calls runLevelUpdate, which skips the request when the last update is under a
 * minute old. Otherwise it builds a request from the widget's city region and the stored uuid, and
 * parseLevelXml saves the level, the uuid and the update time to WidgetPreferences. onPostExecute
 * hands the Boolean to onLevelLoaded, which picks the alarm period and the retry interval, then
 * asks the widget to redraw one second later.
 */
package ru.yandex.yandextraffic.tasks;

import android.app.AlarmManager;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.StringReader;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import ru.yandex.yandextraffic.TrafficWidgetProvider;
import ru.yandex.yandextraffic.api.TrafficApi;
import ru.yandex.yandextraffic.preferences.City;
import ru.yandex.yandextraffic.preferences.WidgetPreferences;
import ru.yandex.yandextraffic.widget.TrafficWidget;
import ru.yandex.yandextraffic.widget.WidgetHelper;

/**
 * Fetches the city traffic level for a widget and stores it. Then it reschedules the update
 * alarm: the normal period on success, a growing retry interval on failure.
 */
public class LevelUpdateTask extends AsyncTask<Void, Void, Boolean>{
    private int appWidgetId;
    /**
     * When true, a failed fetch resets the last update date to the epoch, so the next run is not
     * skipped by the one-minute check.
     */
    private boolean forceRefresh;
    private Context context;
    private WidgetPreferences prefs;

    public LevelUpdateTask(Context context, int appWidgetId, boolean forceRefresh) {
        this.context = context;
        this.appWidgetId = appWidgetId;
        this.prefs = new WidgetPreferences(context);
        this.forceRefresh = forceRefresh;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onLevelLoaded(result);
    }

    protected void onLevelLoaded(Boolean result) {
        // Through runLevelUpdate, only a null response from fetchText arrives here as false; parse
        // failures and exceptions both arrive as true.
        if (!result) {
            if (forceRefresh){
                Calendar longAgo = Calendar.getInstance();
                longAgo.setTimeInMillis(0);
                prefs.setLastUpdateDate(appWidgetId, longAgo);
            }
            // retry later, doubling the interval up to half an hour
            long interval = prefs.getProblemsRequestInterval(appWidgetId);
            TrafficWidgetProvider.scheduleAlarm(context, appWidgetId, interval, interval);
            if (interval < AlarmManager.INTERVAL_HALF_HOUR)
                prefs.setProblemsRequestInterval(appWidgetId, 2 * interval);

        } else {
            // The multiplication treats the stored period as minutes: 15 becomes 900000 ms.
            TrafficWidgetProvider.scheduleAlarm(context, appWidgetId, prefs.getUpdatePeriod(appWidgetId) * 60 * 1000,
                    prefs.getUpdatePeriod(appWidgetId) * 60 * 1000);
            // Success resets the retry interval to 15000 ms, writing only when the value differs.
            if (prefs.getProblemsRequestInterval(appWidgetId) != 15000)
                prefs.setProblemsRequestInterval(appWidgetId, 15000);
        }
        
        // The redraw is requested 1000 ms later for both outcomes, if the widget is found.
        TrafficWidget trafficWidget = WidgetHelper.get(context, appWidgetId);
        if (null != trafficWidget) {
            trafficWidget.scheduleUpdate(context, 1000);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return runLevelUpdate(params);
    }

    protected Boolean runLevelUpdate(Void... params) {
        Calendar now = Calendar.getInstance();
        Calendar lastPointsUpdate = prefs.getLastUpdateDate(appWidgetId);
        // A date younger than 60000 ms counts as fresh and returns true without a request; a
        // missing date always leads to a fetch.
        if (null != lastPointsUpdate && (now.getTimeInMillis() - lastPointsUpdate.getTimeInMillis()) < 1000 * 60) {
            return true;
        }else {
            Log.d("yandexTraffic", "Start level update");
            try {
                Integer cityId = prefs.getCityId(appWidgetId);
                // A missing city id or unknown city ends in true with nothing stored; a city
                // without a region stores level -1 and makes no request.
                if (null != cityId){
                    City city = City.findById(context, cityId);
                    if (null != city){
                        if (null != city.getRegionId()) {
                            String xmlString;
                            xmlString = TrafficApi.fetchText(TrafficApi.buildYamobileUrl(context, prefs.getUuid(),
                                    city.getRegionId(), appWidgetId), context);
                            if (null != xmlString) {
                                // The parse result is ignored, so a reply that fails to parse
                                // still returns true.
                                parseLevelXml(xmlString);
                            }else{
                                return false;
                            }
                        }else{
                            prefs.setLastPoints(appWidgetId, -1);
                        }
                    }
                }
            } catch (Exception e) {
                // Errors are logged and reported as true, so the normal period is scheduled
                // instead of a retry.
                Log.e("yandexTraffic", "Error retrieving traffic level", e);
                return true;
            }
        }
        return true;
    }

    /**
     * Takes the uuid text from the first export element and the level attribute of the first jams
     * element; the uuid is saved only when none is stored, and a missing jams element gives -1.
     * The level and the current time are saved only after all reading succeeds, and any exception
     * returns false.
     */
    private boolean parseLevelXml(String xmlString) {
        if (null == xmlString)
            return false;
            
        // parse the response into an XML document
        try {
            StringReader sr = new StringReader(xmlString);
            InputSource is = new InputSource(sr);
            DocumentBuilderFactory d = DocumentBuilderFactory.newInstance();
            d.setExpandEntityReferences(false);

            Document document = null;
          try {
            DocumentBuilder docBuilder = d.newDocumentBuilder();

            document = docBuilder.parse(is);
          } catch (Exception ex) {
            Log.e("yandexTraffic", "Exception in parseAndStorePointsData while docBuilder.parse(inputSource)", ex);
            ex.printStackTrace();
          }
          
          // A parse failure is logged above and leaves document null, which ends here with false.
          if (null == document)
            return false;
            
          //uuid
          Element trafficNode = (Element)document.getElementsByTagName("export").item(0);
            Element uuidNode = (Element)trafficNode.getElementsByTagName("uuid").item(0);
            String uuidText = uuidNode.getFirstChild().getNodeValue();
            if (null == prefs.getUuid())
                prefs.setUuid(uuidText);

            //traffic level
            Element pointsNode = (Element)document.getElementsByTagName("jams").item(0);

            int level = -1;
            if (null!= pointsNode)
                level = Integer.parseInt(pointsNode.getAttribute("level"));
            prefs.setLastPoints(appWidgetId, level);
            prefs.setLastUpdateDate(appWidgetId, Calendar.getInstance());

            return true;
        } catch (Exception e) {
            Log.e("yandexTraffic", "Exception in parseAndStorePointsData", e);
            e.printStackTrace();
            return false;
        }
      }
}
