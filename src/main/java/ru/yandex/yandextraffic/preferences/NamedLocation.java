/*
 * Keeps a point as latitude and longitude strings plus a name and converts it to and from the text
 * form lat;lon;name. parse reads what toString writes, and equality and hashing compare only the
 * two coordinate strings.
 */
package ru.yandex.yandextraffic.preferences;

import com.yandex.mapkit.geometry.Point;

public class NamedLocation {
    private String latitude;
    private String longitude;
    private String name;

    public NamedLocation(String latitude, String longitude, String name) {
        this.latitude = latitude;
        this.longitude = longitude;

        // A null name becomes empty so toString never writes the text null.
        if (name != null) {
            this.name = name;
        } else {
            this.name = "";
        }
    }

    /**
     * Coordinates keep the Double.toString form, and the name is empty.
     */
    public static NamedLocation fromPoint(Point point) {
        String latitude = String.valueOf(point.getLatitude());
        String longitude = String.valueOf(point.getLongitude());
        return new NamedLocation(latitude, longitude, null);
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return latitude + ";" + longitude + ";" + name;
    }

    /**
     * Example: 55.75;37.61;Home gives the name Home; 55.75;37.61; splits into two parts because
     * split drops trailing empties, so the name is empty; a string with no ';' returns null. Only
     * the third field is kept, so a name containing ';' comes back cut at its first ';'.
     */
    public static NamedLocation parse(String value) {
        String[] parts   = value.split(";");

        if (parts.length < 2) {
            return null;
        }

        String latitude  = parts[0];
        String longitude = parts[1];
        String name      = parts.length > 2 ? parts[2] : "";

        return new NamedLocation(latitude, longitude, name);
    }

    @Override
    public boolean equals(Object point) {
        if (this == point) return true;
        if (point == null || getClass() != point.getClass()) return false;

        NamedLocation otherPoint = (NamedLocation) point;

        // Compares coordinate text, not numbers, so 55.7 and 55.70 differ; the name is ignored.
        if (!this.latitude.equals(otherPoint.latitude)) return false;
        if (!this.longitude.equals(otherPoint.longitude)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields equals uses, so equal objects get equal hashes.
        int result = latitude.hashCode();
        result = 31 * result + longitude.hashCode();

        return result;
    }
}
