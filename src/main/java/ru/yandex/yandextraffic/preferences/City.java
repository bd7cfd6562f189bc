/*
 * Loads the list of supported cities once from the cities XML resource and serves them from a
 * static array. loadCities walks the parser events and turns each city tag into a City with
 * per-language names, a DisplayMode, coordinates, span, zoom and route flag; getCities caches that
 * result and findById searches it. Each City picks its display language from the device locale
 * through getLanguage, falling back to English, and getName and setName both go through that
 * choice.
 */
package ru.yandex.yandextraffic.preferences;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

import ru.yandex.yandextraffic.R;

public class City {
    /**
     * Filled by the first getCities call and shared by every caller; it stays null if loading
     * fails, so the next call tries again.
     */
    private static City[] cities = null;

    private int id;

    /**
     * Keyed by language code (en, tr, uk, ru as loaded); the constructor stores the caller's map
     * itself, so later changes made by either side are shared.
     */
    private Map<String, String> names = new HashMap<String, String>();
    private DisplayMode type;
    /**
     * Null when the XML entry has no region_id.
     */
    private Integer regionId;
    private float latitude;
    private float longitude;
    private String spn;
    /**
     * -1 when the XML entry has no z attribute.
     */
    private int zoom;
    private boolean route;

    public City(int id, Integer regionId, Map<String, String> names, DisplayMode type, float latitude, float longitude, String spn, int zoom, boolean route) {
        this.id = id;
        this.regionId = regionId;
        this.names = names;

        // Guarantees an en key so the en fallback in getLanguage finds an entry; a key mapped to
        // null still counts as present and is left alone.
        if (!names.containsKey("en")) {
            names.put("en", "error");
        }

        this.type = type;
        this.latitude = latitude;
        this.longitude = longitude;
        this.spn = spn;
        this.zoom = zoom;
        this.route = route;
        this.zoom = zoom;
    }

    public Integer getRegionId() {
        return regionId;
    }

    /**
     * Returns the entry for the language getLanguage picks, e.g. a ru locale gives the ru name and
     * a de locale falls back to en.
     */
    public String getName(Context context) {
        String lang = getLanguage(context);
        return names.get(lang);
    }

    public DisplayMode getType() {
        return type;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public int getZoom() {
        return zoom;
    }

    public boolean isRoute() {
        return route;
    }

    @Override
    public String toString() {
        // The text is the region id, or the string null when the city has none.
        return String.valueOf(regionId);
    }

    public static City[] getCities(Context context) {
        // Loaded lazily and without locking, so the first call needs a Context whose resources
        // hold the cities XML.
        if (cities == null) {
            cities = loadCities(context);
        }

        return cities;
    }

    /**
     * Linear search comparing the argument with each city's id field. cityId is unboxed for the
     * comparison, and null returns null without loading.
     */
    public static City findById(Context context, Integer cityId) {
        if (cityId != null) {
            City[] cities = getCities(context);
            int length = cities.length;

            for (int index = 0; index < length; index++) {
                City city = cities[index];
                if (city.getId() == cityId) {
                    return city;
                }
            }
        }

        return null;
    }

    /**
     * Reads each START_TAG named city in document order, so the returned array keeps the XML
     * order; other tags are skipped. Returns null when the parser throws XmlPullParserException or
     * IOException.
     */
    private static City[] loadCities(Context context) {
        XmlResourceParser xml = context.getResources().getXml(R.xml.cities);

        try {
            ArrayList<City> list = new ArrayList<City>();

            int event;
            event = xml.getEventType();

            while (event != XmlResourceParser.END_DOCUMENT) {
                if (event == XmlResourceParser.START_TAG) {
                    if (xml.getName().equals("city")) {
                        // A missing id becomes 0.
                        int id = xml.getAttributeIntValue(null, "id", 0);
                        // -999 marks an absent region_id because getAttributeIntValue cannot
                        // return null; it is turned into null just below.
                        Integer regionId = xml.getAttributeIntValue(null, "region_id", -999);
                        if (regionId == -999) {
                            regionId = null;
                        }

                        HashMap<String, String> names = new HashMap<String, String>();

                        String enName = xml.getAttributeValue(null, "en_name");
                        names.put("en", enName);

                        String trName = xml.getAttributeValue(null, "tr_name");
                        // An empty translated name falls back to the English one, e.g. tr_name=""
                        // with en_name="Moscow" stores Moscow under tr.
                        if (trName.isEmpty()) {
                            trName = enName;
                        }
                        names.put("tr", trName);

                        String ukName = xml.getAttributeValue(null, "uk_name");
                        if (ukName.isEmpty()) {
                            ukName = enName;
                        }
                        names.put("uk", ukName);

                        String ruName = xml.getAttributeValue(null, "ru_name");
                        if (ruName.isEmpty()) {
                            ruName = enName;
                        }
                        names.put("ru", ruName);

                        String type = xml.getAttributeValue(null, "type");
                        float latitude = readFloat(xml, "lat");
                        float longitude = readFloat(xml, "lon");
                        String spn = xml.getAttributeValue(null, "spn");
                        boolean route = xml.getAttributeBooleanValue(null, "route", false);
                        int zoom = xml.getAttributeIntValue(null, "z", -1);


                        // Enum.valueOf throws IllegalArgumentException for a type other than
                        // Points or Map; only parser and IO exceptions are caught below, so that
                        // one propagates.
                        City city = new City(id, regionId, names, Enum.valueOf(DisplayMode.class, type), latitude, longitude, spn, zoom, route);

                        list.add(city);
                    }
                }

                event = xml.next();
            }

            xml.close();
            return list.toArray(new City[list.size()]);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Tries the attribute as a float; if the parser throws a RuntimeException, reads it as an int
     * and widens it. A missing attribute yields 0.
     */
    private static float readFloat(XmlResourceParser xml, String attribute) {
        float result;

        try {
            result = xml.getAttributeFloatValue(null, attribute, 0f);

        } catch (RuntimeException e) {
            result = (float) xml.getAttributeIntValue(null, attribute, 0);
        }

        return result;
    }

    public int getId() {
        return id;
    }

    public String getSpn() {
        return spn;
    }

    public Map<String, String> getNames() {
        // Hands back a copy so callers cannot change this city's names; setName is the way to
        // change one.
        Map<String, String> clone = new HashMap<String, String>();
        clone.putAll(names);

        return clone;
    }

    /**
     * Stores under the language getLanguage picks, so on a locale without its own entry this
     * overwrites the en name.
     */
    public void setName(Context context, String name) {
        String lang = getLanguage(context);
        names.put(lang, name);
    }

    /**
     * Uses the locale language only if names already has a key for it; otherwise en.
     */
    public String getLanguage(Context context) {
        Resources resources = context.getResources();
        Configuration c = resources.getConfiguration();

        String lang = "en";
        if (names.containsKey(c.locale.getLanguage())) {
            lang = c.locale.getLanguage();
        }

        return lang;
    }
}
