package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the cloud server (the on-site gateway) behind the ".php" endpoints that the advertised-HR page
 * polls in "cloud" mode: api/addSensor and api/delSensor keep the sensors it is told about, getRealtimeData
 * answers the latest readings of those sensors, and getRecordData answers the heart rates it holds for a sensor
 * within the asked time window. Readings and heart rates are handed to it by the run; times are seconds since
 * 2000-01-01 UTC. It listens on 127.0.0.1 on a free port.
 */
public class CloudServer {
    private final HttpServer server;
    private final Set<String> sensors = new LinkedHashSet<>();
    private final Map<String, JSONObject> readings = new ConcurrentHashMap<>();
    private final Map<String, HeartRates> heartRates = new ConcurrentHashMap<>();
    private final AtomicInteger realtimeRequests = new AtomicInteger();

    private static class HeartRates {
        final long start;
        final int interval;
        final int[] values;

        HeartRates(long start, int interval, int[] values) {
            this.start = start;
            this.interval = interval;
            this.values = values;
        }
    }

    public CloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/function/", this::handle);
        server.start();
    }

    /** The base URL of the endpoints, as the app's "cloud.baseUrl" setting takes it. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/function/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The sensors (MACs without colons) currently registered. */
    public synchronized List<String> sensors() {
        return new ArrayList<>(sensors);
    }

    /** How many realtime readings were asked for so far. */
    public int realtimeRequests() {
        return realtimeRequests.get();
    }

    /** The latest readings of a sensor (MAC without colons): heart rate, battery, quality, signal, duration in s. */
    public void setReading(String mac, int heartRate, int battery, int quality, int signal, int durationSeconds) {
        JSONObject reading = new JSONObject();
        try {
            reading.put("H", heartRate).put("B", battery).put("Q", quality).put("S", signal).put("D", durationSeconds);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        readings.put(mac, reading);
    }

    /** The heart rates a sensor recorded, one every interval seconds from start (seconds since 2000). */
    public void setHeartRates(String mac, long start, int interval, int... values) {
        heartRates.put(mac, new HeartRates(start, interval, values));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String reply;
        try {
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            if (path.endsWith("/api/addSensor.php")) {
                reply = register(request.getJSONArray("SensorList"), true);
            } else if (path.endsWith("/api/delSensor.php")) {
                reply = register(request.getJSONArray("SensorList"), false);
            } else if (path.endsWith("/getRealtimeData.php")) {
                realtimeRequests.incrementAndGet();
                reply = realtime();
            } else if (path.endsWith("/getRecordData.php")) {
                reply = record(request.getString("MAC"), request.getLong("startTime"), request.getLong("stopTime"));
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String register(JSONArray list, boolean add) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (add) {
                sensors.add(list.getString(i));
            } else {
                sensors.remove(list.getString(i));
            }
        }
        return new JSONObject().put("code", 100).put("info", "Success").toString();
    }

    private synchronized String realtime() throws JSONException {
        JSONObject data = new JSONObject();
        for (String mac : sensors) {
            JSONObject reading = readings.containsKey(mac) ? new JSONObject(readings.get(mac).toString()) : new JSONObject();
            HeartRates rates = heartRates.get(mac);
            long hrStop = rates == null ? 0 : rates.start + (long) rates.values.length * rates.interval;
            reading.put("T", new JSONArray().put(hrStop).put(0).put(0).put(0));
            data.put(mac, reading);
        }
        return new JSONObject().put("data", data).put("WaveformMask", false).toString();
    }

    // the samples whose interval overlaps [startTime, stopTime), headed by the first one's time and the interval
    private String record(String mac, long startTime, long stopTime) throws JSONException {
        JSONObject reply = new JSONObject();
        HeartRates rates = heartRates.get(mac);
        if (rates != null) {
            JSONArray hr = new JSONArray();
            for (int i = 0; i < rates.values.length; i++) {
                long time = rates.start + (long) i * rates.interval;
                if (time + rates.interval > startTime && time < stopTime) {
                    if (hr.length() == 0) {
                        hr.put(time).put(rates.interval);
                    }
                    hr.put(rates.values[i]);
                }
            }
            reply.put("hr", hr);
        }
        return reply.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
