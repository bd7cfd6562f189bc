/*
 * Requests the default URL and stores the uuid from its reply when none is saved yet. runUuidFetch
 * makes the request, and parseUuid checks the stored uuid, parses the XML with entity expansion
 * off and reads the text of the first uuid element under the first export element. Failures are
 * logged and nothing is stored.
 */
package ru.yandex.yandextraffic.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import ru.yandex.yandextraffic.api.TrafficApi;
import ru.yandex.yandextraffic.preferences.WidgetPreferences;

public class UuidTask extends AsyncTask<Void, Void, Void>{
    private Context context;
    private WidgetPreferences prefs;
    
    public UuidTask(Context context) {
        this.context = context;
        this.prefs = new WidgetPreferences(context);
    }

    @Override
    protected Void doInBackground(Void... params) {
        return runUuidFetch(params);
    }

    /**
     * The request is made even when a uuid is already stored, since the check happens only in
     * parseUuid; the method always returns null.
     */
    protected Void runUuidFetch(Void... params) {
        try {
            // fetch the XML info
            String xmlString = TrafficApi.fetchText(TrafficApi.buildDefaultUrl(context), context);

            parseUuid(xmlString);
        } catch (Exception e) {
            Log.e("yandexTraffic", "Error retrieving UUID", e);
        }

        return null;
    }

    private void parseUuid(String xmlString) {
        // parse the response into an XML document
        if (null == prefs.getUuid() && null != xmlString) {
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
                    Log.e("yandexTraffic", "Exception in parseXmlForUUID while docBuilder.parse(inputSource)", ex);
                    ex.printStackTrace();
                }

                // A missing export or uuid element throws a NullPointerException, which is caught
                // and logged below.
                if (null != document) {
                    Element trafficNode = (Element) document.getElementsByTagName("export").item(0);
                    Element uuidNode = (Element) trafficNode.getElementsByTagName("uuid").item(0);
                    String uuidText = uuidNode.getFirstChild().getNodeValue();
                    // The check is repeated right before writing, so a uuid stored in the meantime
                    // is not overwritten.
                    if (null == prefs.getUuid())
                        prefs.setUuid(uuidText);

                }
            } catch (Exception e) {
                Log.e("yandexTraffic", "Exception in parseXmlForUUID", e);
                e.printStackTrace();
            }
        }
    }
}
