/*
 * Turns a NamedLocation into a place name. In the background it fetches the reverse-geocode XML
 * for the point and reads the title attribute of the first object element. On the main thread it
 * passes a non-null title to SettingsActivity.onPlaceRenamed. Network failures, parse failures and
 * a missing element all yield null, so the activity is then not called.
 */
package ru.yandex.yandextraffic.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ru.yandex.yandextraffic.api.TrafficApi;
import ru.yandex.yandextraffic.preferences.NamedLocation;
import ru.yandex.yandextraffic.preferences.WidgetPreferences;
import ru.yandex.yandextraffic.settings.SettingsActivity;

public class GeocodeTask  extends AsyncTask<Void, Void, String> {
	
	private SettingsActivity activity;
	private NamedLocation point;
	
	public GeocodeTask(SettingsActivity activity, NamedLocation point) {
		super();
		this.activity = activity;
		this.point = point;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	protected String geocode(Void... unused) {
		String name = null;

		try {
			WidgetPreferences prefs = new WidgetPreferences(activity);
			// The stored uuid is sent when present; fetchText blocks, which is why this runs from
			// doInBackground.
			String data = TrafficApi.fetchText(TrafficApi.buildGeocodeUrl(prefs.getUuid(), point), activity);
			name = this.parseTitle(data);			
		} catch (Exception ex) {
			Log.e("yandexTraffic", "Error geocoding location", ex);
		}

		return name;
	}

	private String parseTitle(String data) {
		String title = null;
		try {
			if (data == null) {
				return null;
			}
			
			StringReader stringReader = new StringReader(data);
			InputSource inputSource = new InputSource(stringReader);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// the response comes from the network, so entity references are left unexpanded
			factory.setExpandEntityReferences(false);
			
			Document document = null;
			try {
				DocumentBuilder docBuilder = factory.newDocumentBuilder();
				document = docBuilder.parse(inputSource);
			} catch (Exception e) {
				Log.e("yandexTraffic", "Exception in verifyRouteXml while " +
						"docBuilder.parse(inputSource)", e);
				e.printStackTrace();
				return null;
			}
			
			if (document == null) {
				return null;
			}
			
			// getElementsByTagName searches the whole tree in document order, so a nested object
			// element also counts and the first one wins.
			NodeList objects = document.getElementsByTagName("object");
			if (objects.getLength() == 0) {
				return null;
			}
	
			Element element = (Element) objects.item(0);
			// An element without a title attribute yields an empty string, not null, so the
			// activity then receives "".
			title = element.getAttribute("title");			
		} catch (Exception ex) {
			Log.e("yandexTraffic", "Exception in GeocodeTask.parseXml", ex);
			ex.printStackTrace();
		}
		return title;
	}

	@Override
	protected String doInBackground(Void... unused) {
		return geocode(unused);
	}
	
	@Override
	protected void onPostExecute(String result) {
		deliverResult(result);
	}	

	protected void deliverResult(String result) {
		super.onPostExecute(result);
		if (result != null) {
			activity.onPlaceRenamed(point, result);
		}
	}

}
