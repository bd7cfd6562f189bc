/*
 * STAND-IN for the traffic data servers that ru.yandex.yandextraffic.api.TrafficApi calls (traffic level
 * and uuid, route time, static traffic map image, hourly forecast, geocoder). Those servers cannot be
 * reached here, so this small HTTP server on 127.0.0.1 answers the same five requests in the formats the
 * tasks parse, computed from each request and the small tables below (no canned answers).
 * Point the app at it with the system property ru.yandex.yandextraffic.api.server=<url()>.
 * Run alone: java -cp <classes> trafficdata.TrafficDataServer [port]
 */
package trafficdata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Serves five fixed paths over HTTP on the loopback address, computing each answer from the
 * request and the REGIONS and PLACES tables rather than from live data: an XML traffic level with
 * a uuid, XML route length and times, a generated PNG map, a JSON five-hour forecast and an XML
 * place name. Traffic levels come from level(), which adds a fixed rush-hour or night offset to
 * each region's base value, so levels change only with the local clock hour. Each request's raw
 * query is kept per path for lastQuery(); unknown paths give 404, and a RuntimeException while
 * building an answer gives 400 with the exception text.
 */
public class TrafficDataServer {
    /** Regions it knows: region id, centre lat, lon, base traffic level. */
    private static final double[][] REGIONS = {
            {213, 55.755814, 37.617635, 5}, {2, 59.938951, 30.315635, 4}, {143, 50.4501, 30.5234, 4},
            {11508, 41.008238, 28.978359, 6}, {157, 53.902284, 27.561831, 2}, {54, 56.838011, 60.597465, 3},
            {43, 55.796289, 49.108795, 3}, {65, 55.030199, 82.92043, 3},
    };
    /** Named places for the geocoder: name, lat, lon. */
    private static final Object[][] PLACES = {
            {"Red Square, Moscow", 55.753930, 37.620795}, {"Tverskaya Street, Moscow", 55.764830, 37.605040},
            {"Moscow City, Moscow", 55.749792, 37.537090}, {"Sokolniki Park, Moscow", 55.792610, 37.673440},
            {"Nevsky Prospekt, Saint Petersburg", 59.932500, 30.347600}, {"Vasilyevsky Island, Saint Petersburg", 59.941700, 30.269400},
            {"Khreshchatyk, Kyiv", 50.447500, 30.522600}, {"Taksim Square, Istanbul", 41.036900, 28.985000},
            {"Independence Avenue, Minsk", 53.907600, 27.562600}, {"Lenin Avenue, Yekaterinburg", 56.838000, 60.600000},
            {"Bauman Street, Kazan", 55.789900, 49.117000}, {"Krasny Prospekt, Novosibirsk", 55.030000, 82.920000},
    };

    private final HttpServer server;
    private final Map<String, String> lastQueries = new ConcurrentHashMap<String, String>();

    private TrafficDataServer(HttpServer server) {
        this.server = server;
    }

    /** Port 0 takes any free port. */
    public static TrafficDataServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final TrafficDataServer stand = new TrafficDataServer(http);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                stand.answer(exchange);
            }
        });
        http.start();
        return stand;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Query string of the last request to a path (e.g. "/1.x/"), or null. */
    public String lastQuery(String path) {
        return lastQueries.get(path);
    }

    public static void main(String[] args) throws IOException {
        TrafficDataServer stand = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(stand.url());
    }

    /** Traffic level 0..10 of a region at an hour of the day: base level plus rush hours, less at night. */
    public static int level(int regionId, int hour) {
        double[] region = region(regionId);
        if (region == null) {
            return -1;
        }
        int rush = (hour >= 8 && hour <= 9) || (hour >= 17 && hour <= 19) ? 3
                : hour == 7 || hour == 10 || hour == 16 || hour == 20 ? 1
                : hour <= 5 || hour >= 23 ? -2 : 0;
        return Math.max(0, Math.min(10, (int) region[3] + rush));
    }

    public static int currentLevel(int regionId) {
        return level(regionId, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        lastQueries.put(path, exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("/yamobile/get")) {
                send(exchange, 200, "text/xml", levelXml(q).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/map_router/1.x/")) {
                send(exchange, 200, "text/xml", routeXml(q).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/1.x/")) {
                send(exchange, 200, "image/png", mapPng(q));
            } else if (path.equals("/exports/traffic-forecast.json")) {
                send(exchange, 200, "application/json", forecastJson().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/geocode")) {
                send(exchange, 200, "text/xml", geocodeXml(q).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", ("unknown request " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The uuid is kept when the client sends one, else issued; jams only when a known region is asked. */
    private static String levelXml(Map<String, String> q) {
        String uuid = q.containsKey("uuid") ? q.get("uuid") : UUID.randomUUID().toString().replace("-", "");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><export>");
        xml.append("<uuid>").append(uuid).append("</uuid>");
        if (q.containsKey("geocode")) {
            int level = currentLevel(Integer.parseInt(q.get("geocode")));
            if (level >= 0) {
                xml.append("<jams region=\"").append(q.get("geocode")).append("\" level=\"").append(level).append("\"/>");
            }
        }
        return xml.append("</export>").toString();
    }

    /** rll=lonFrom,latFrom~lonTo,latTo: road length ~1.3 x straight line, speed falls with the level near the start. */
    private static String routeXml(Map<String, String> q) {
        String[] points = q.get("rll").split("~");
        double[] from = lonLat(points[0]);
        double[] to = lonLat(points[1]);
        double length = Math.round(distance(from[1], from[0], to[1], to[0]) * 1.3);
        double[] region = nearestRegion(from[1], from[0]);
        int level = region != null ? currentLevel((int) region[0]) : 2;
        double freeSpeed = 40 / 3.6;
        double time = Math.round(length / freeSpeed);
        double jamsTime = Math.round(length / (freeSpeed / (1 + level / 4.0)));
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<r:RouterResponse xmlns:r=\"urn:stand-in:router\"><r:RouterRouteMetaData>"
                + "<r:length>" + (long) length + "</r:length>"
                + "<r:time>" + (long) time + "</r:time>"
                + "<r:jamsTime>" + (long) jamsTime + "</r:jamsTime>"
                + "<r:jamsLevel>" + level + "</r:jamsLevel>"
                + "</r:RouterRouteMetaData></r:RouterResponse>";
    }

    /** Next five hours for every known region. */
    private static String forecastJson() {
        int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        StringBuilder json = new StringBuilder("{");
        for (int r = 0; r < REGIONS.length; r++) {
            int id = (int) REGIONS[r][0];
            json.append(r > 0 ? "," : "").append('"').append(id).append("\":{\"jams\":{");
            for (int i = 1; i <= 5; i++) {
                int hour = (now + i) % 24;
                json.append(i > 1 ? "," : "").append('"').append(hour).append("\":{\"from\":").append(level(id, hour)).append('}');
            }
            json.append("}}");
        }
        return json.append('}').toString();
    }

    /** ll=lat,lon (this request's order); the nearest named place within 30 km, else the coordinates. */
    private static String geocodeXml(Map<String, String> q) {
        String[] ll = q.get("ll").split(",");
        double lat = Double.parseDouble(ll[0]);
        double lon = Double.parseDouble(ll[1]);
        String title = String.format(Locale.US, "%.4f, %.4f", lat, lon);
        double best = 30000;
        for (Object[] place : PLACES) {
            double d = distance(lat, lon, (Double) place[1], (Double) place[2]);
            if (d < best) {
                best = d;
                title = (String) place[0];
            }
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><geocode><object title=\""
                + title.replace("&", "&amp;").replace("\"", "&quot;") + "\"/></geocode>";
    }

    /**
     * size=X,Y PNG: background in the colour of the level near ll, grey streets spaced by the zoom
     * (or the span), a dark marker at the centre.
     */
    private static byte[] mapPng(Map<String, String> q) throws IOException {
        String[] size = q.get("size").split(",");
        int width = Math.max(1, Math.min(1280, Integer.parseInt(size[0])));
        int height = Math.max(1, Math.min(1280, Integer.parseInt(size[1])));
        double[] ll = lonLat(q.get("ll"));
        double[] region = nearestRegion(ll[1], ll[0]);
        int level = region != null ? currentLevel((int) region[0]) : -1;
        int background = level < 0 ? 0xE0E0E0 : level < 4 ? 0xA5D6A7 : level < 7 ? 0xFFF59D : 0xEF9A9A;
        int zoom = q.containsKey("z") ? Integer.parseInt(q.get("z")) : 10;
        int step = Math.max(4, 1 << Math.max(0, Math.min(17, zoom) - 6));
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                int rgb = background;
                if (x % step == 0 || y % step == 0) {
                    rgb = 0x9E9E9E;
                }
                if (Math.abs(x - width / 2) < 4 && Math.abs(y - height / 2) < 4) {
                    rgb = 0x212121;
                }
                raw.write(rgb >> 16);
                raw.write((rgb >> 8) & 0xFF);
                raw.write(rgb & 0xFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeInt(ihdr, width);
        writeInt(ihdr, height);
        ihdr.write(new byte[] {8, 2, 0, 0, 0});
        chunk(png, "IHDR", ihdr.toByteArray());
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(idat);
        raw.writeTo(deflater);
        deflater.close();
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write((value >>> 16) & 0xFF);
        out.write((value >>> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    private static double[] region(int regionId) {
        for (double[] region : REGIONS) {
            if ((int) region[0] == regionId) {
                return region;
            }
        }
        return null;
    }

    /** Nearest known region centre within 100 km, or null. */
    private static double[] nearestRegion(double lat, double lon) {
        double[] nearest = null;
        double best = 100000;
        for (double[] region : REGIONS) {
            double d = distance(lat, lon, region[1], region[2]);
            if (d < best) {
                best = d;
                nearest = region;
            }
        }
        return nearest;
    }

    private static double[] lonLat(String value) {
        String[] parts = value.split(",");
        return new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
