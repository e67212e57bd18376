/*
 * Stand-in for the forecast server (api.openweathermap.org), which can't be reached here.
 * Serves GET /data/2.5/forecast/daily?lat=&lon=&cnt=&units=&APPID= and computes every answer
 * from its input: the nearest city of a short table, cnt days from today at noon (UTC),
 * temperatures from latitude and season (Kelvin, metric °C or imperial °F), humidity, wind
 * (m/s, or mph for imperial), an icon code and description. A bad lat or lon gets HTTP 400.
 * Run alone: java stubs/WeatherServer.java PORT; the app reaches it through the JVM's
 * -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WeatherServer {

    static final Object[][] CITIES = {
            {"Libreville", "GA", 0.39, 9.45}, {"Dakar", "SN", 14.69, -17.44}, {"Abidjan", "CI", 5.36, -4.01},
            {"Paris", "FR", 48.85, 2.35}, {"Montreal", "CA", 45.50, -73.57}, {"Oslo", "NO", 59.91, 10.75},
            {"Cape Town", "ZA", -33.92, 18.42}, {"Tokyo", "JP", 35.68, 139.69}};
    static final String[][] SKIES = {{"01d", "clear sky"}, {"02d", "few clouds"}, {"03d", "scattered clouds"},
            {"04d", "broken clouds"}, {"10d", "light rain"}, {"09d", "shower rain"}, {"11d", "thunderstorm"}};

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/data/2.5/forecast/daily", WeatherServer::forecast);
        server.start();
        return server;
    }

    static void forecast(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        int status = 200;
        String body;
        try {
            double lat = Double.parseDouble(query.get("lat")), lon = Double.parseDouble(query.get("lon"));
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
                throw new NumberFormatException();
            }
            // APPID is never read, so this stub answers any key or none, while the real service
            // rejects a request without a valid key with status 401.
            int cnt = query.containsKey("cnt") ? Integer.parseInt(query.get("cnt")) : 7;
            body = forecast(lat, lon, cnt, query.getOrDefault("units", ""));
        } catch (RuntimeException e) {
            status = 400;
            body = "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Only the nearest of these eight cities can be named, and each day carries just day, min and
     * max temperatures, humidity, speed and one weather entry, fewer fields than the real service
     * sends.
     */
    static String forecast(double lat, double lon, int cnt, String units) {
        Object[] city = CITIES[0];
        for (Object[] c : CITIES) {
            if (distance(lat, lon, c) < distance(lat, lon, city)) {
                city = c;
            }
        }
        StringBuilder list = new StringBuilder();
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        for (int i = 0; i < cnt; i++) {
            LocalDate date = today.plusDays(i);
            // warmest near the equator; the season swings with latitude, peaking in July in the north
            double season = Math.cos(2 * Math.PI * (date.getDayOfYear() - 200) / 365.0) * Math.signum(lat);
            double celsius = 28 - 0.4 * Math.abs(lat) + 0.15 * Math.abs(lat) * season + 2 * Math.sin(i + lon);
            int humidity = (int) Math.round(75 + 20 * Math.sin(i * 1.7 + lat));
            double wind = 2 + 3 * Math.abs(Math.cos(i + lat + lon)) + Math.abs(lat) / 10;
            String[] sky = celsius < 0 && humidity > 70 ? new String[]{"13d", "snow"} : SKIES[Math.max(0, Math.min(6, (humidity - 55) / 6))];
            list.append(i > 0 ? "," : "").append(String.format(Locale.ROOT,
                    "{\"dt\":%d,\"temp\":{\"day\":%.2f,\"min\":%.2f,\"max\":%.2f},\"humidity\":%d,\"speed\":%.2f,"
                            + "\"weather\":[{\"icon\":\"%s\",\"description\":\"%s\"}]}",
                    date.atTime(12, 0).toEpochSecond(ZoneOffset.UTC), temperature(celsius, units),
                    temperature(celsius - 5, units), temperature(celsius + 4, units), humidity,
                    units.equals("imperial") ? wind * 2.23694 : wind, sky[0], sky[1]));
        }
        return String.format(Locale.ROOT, "{\"city\":{\"name\":\"%s\",\"country\":\"%s\",\"coord\":{\"lat\":%s,\"lon\":%s}},"
                + "\"cod\":\"200\",\"cnt\":%d,\"list\":[%s]}", city[0], city[1], city[2], city[3], cnt, list);
    }

    static double distance(double lat, double lon, Object[] city) {
        double dLat = lat - (double) city[2], dLon = (lon - (double) city[3]) * Math.cos(Math.toRadians(lat));
        return dLat * dLat + dLon * dLon;
    }

    static double temperature(double celsius, String units) {
        return units.equals("metric") ? celsius : units.equals("imperial") ? celsius * 9 / 5 + 32 : celsius + 273.15;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("forecast stand-in on port " + args[0]);
    }
}
