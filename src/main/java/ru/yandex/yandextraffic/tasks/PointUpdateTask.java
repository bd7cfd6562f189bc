/*
 * Refreshes the travel time and jams level for one route direction, home or work, of a widget.
 * runUpdate checks that direction's last update date and skips when it is under a minute old;
 * otherwise it fetches the route for the stored uuid and the given LocationPair.
 * parseAndStoreRoute reads the first route metadata block and saves the time, the level and the
 * update date under the matching direction. onPostExecute forwards to onPostResult, which does
 * nothing here.
 */
package ru.yandex.yandextraffic.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.StringReader;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ru.yandex.yandextraffic.api.TrafficApi;
import ru.yandex.yandextraffic.preferences.Direction;
import ru.yandex.yandextraffic.preferences.LocationPair;
import ru.yandex.yandextraffic.preferences.WidgetPreferences;

public class PointUpdateTask extends AsyncTask<Void, Void, Void>{
    private int appWidgetId;
    /**
     * Its direction chooses which home or work preferences are read and written throughout the
     * task.
     */
    private LocationPair point;
    private Context context;
    private WidgetPreferences prefs;

    public PointUpdateTask(Context context, int appWidgetId, LocationPair point) {
        this.context = context;
        this.appWidgetId = appWidgetId;
        this.prefs = new WidgetPreferences(context);
        this.point = point;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void result) {
        onPostResult(result);
    }

    protected void onPostResult(Void result) {
    }

    @Override
    protected Void doInBackground(Void... params) {
        return runUpdate(params);
    }

    protected Void runUpdate(Void... params) {
        Calendar lastPointsUpdate;
        if (point.getDirection() == Direction.ToHome) {
            lastPointsUpdate = prefs.getLastUpdateToHome(appWidgetId);
        }else{
            lastPointsUpdate = prefs.getLastUpdateToWork(appWidgetId);
        }
        // Within 60000 ms of the last update no request is made and no preferences change.
        if (null != lastPointsUpdate && (Calendar.getInstance().getTimeInMillis() - lastPointsUpdate.getTimeInMillis()) < 1000 * 60) {
            if (point.getDirection() == Direction.ToHome) {
            }
        }else {
            if (point.getDirection() == Direction.ToHome) {
                Log.d("yandexTraffic", "Start point update HOME");
            }else{
                Log.d("yandexTraffic", "Start point update WORK");
            }
            try {
                // A null reply leaves the stored values as they are; only a reply that
                // parseAndStoreRoute rejects clears them.
                String xmlString = TrafficApi.fetchText(TrafficApi.buildRouteUrl(prefs.getUuid(), point, appWidgetId), context);
                if (null != xmlString) {
                    boolean ok = parseAndStoreRoute(xmlString, appWidgetId, point);
                    // Clearing the date makes the next run fetch again, because a null date fails
                    // the freshness check.
                    if (!ok) {
                        if (point.getDirection() == Direction.ToHome) {
                            prefs.setLastJamsHomeTime(appWidgetId, null);
                            prefs.setLastJamsHomeLevel(appWidgetId, null);
                            prefs.setLastUpdateToHome(appWidgetId, null);
                        }else{
                            prefs.setLastJamsWorkTime(appWidgetId, null);
                            prefs.setLastJamsWorkLevel(appWidgetId, null);
                            prefs.setLastUpdateToWork(appWidgetId, null);
                        }
                    }
                }
            } catch (Exception e) {
                // Exceptions from building the URL or fetching are logged and leave the stored
                // route data unchanged.
                Log.e("yandexTraffic", "Error retrieving time to point", e);
            }
        }
        return null;
    }

    /**
     * Returns false for an unparsable document, a missing RouterRouteMetaData element or a route
     * length of zero; missing length, time or level elements throw and are caught as false.
     */
    private boolean parseAndStoreRoute(String xmlString, int appWidgetId, LocationPair route) {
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
            Log.e("yandexTraffic", "Exception in parseAndStoreRoutePointsData while docBuilder.parse(inputSource)", ex);
            ex.printStackTrace();
          }
          
          if (null == document)
            return false;
          
          //get routes
          NodeList routesNodes = document.getElementsByTagName("r:RouterRouteMetaData");
          if (0 == routesNodes.getLength())
            return false;
          
          Element routesElement = (Element)routesNodes.item(0);

            double length = Double.parseDouble(routesElement.getElementsByTagName("r:length").item(0).getFirstChild().getNodeValue());
            // Example: a length of "0" or "0.0" parses to 0 and counts as no route.
            if (0 == length)
                return false;
        
          // get routesElements
          Element jamsTimeElement = (Element) routesElement.getElementsByTagName("r:jamsTime").item(0);
          String jamsTimeText = jamsTimeElement.getFirstChild().getNodeValue();

          Element jamsLevelElement = (Element) routesElement.getElementsByTagName("r:jamsLevel").item(0);
          String jamsLevelText = jamsLevelElement.getFirstChild().getNodeValue();

          // Values are saved only if the route's destination equals the currently stored home or
          // work location; otherwise nothing is stored, yet the method still returns true and
          // nothing is cleared.
          if (route.getDirection() == Direction.ToHome){
              if (prefs.getHomeLocation(appWidgetId).equals(route.getTo())) {
                  prefs.setLastJamsHomeTime(appWidgetId, jamsTimeText);
                  prefs.setLastJamsHomeLevel(appWidgetId, jamsLevelText);
                  prefs.setLastUpdateToHome(appWidgetId, Calendar.getInstance());
              }
          }else{
              if (prefs.getWorkLocation(appWidgetId).equals(route.getTo())){
                  prefs.setLastJamsWorkTime(appWidgetId, jamsTimeText);
                  prefs.setLastJamsWorkLevel(appWidgetId, jamsLevelText);
                  prefs.setLastUpdateToWork(appWidgetId, Calendar.getInstance());
              }
          }

          
          return true;
        } catch (Exception e) {
            Log.e("yandexTraffic", "Exception in parseAndStoreRoutePointsData", e);
            e.printStackTrace();
            return false;
        }
      }
}
