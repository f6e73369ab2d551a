/*
 * Stand-in for the app's own server (android/station_tool.php and android1/user_tool.php) and for
 * the weather host's radar image, which can't be had here. JDK only. It listens on 127.0.0.1 for
 * HTTP and HTTPS and answers from a data file read at start, one record a line:
 *   station,<id>,<name>,<type>,<elevation>,<height>,<lat>,<lng>,<lv_normal>,<lv_warning>,<lv_danger>
 *   reading,<id>,<yyyy-MM-dd HH:mm:ss>,<water_height>,<height_rate>,<rain_mm>,<rain1hr>,<rain24hr>,
 *           <temperature>,<humidity>,<pressure>,<status>
 * Lines starting with # are skipped. The app's host names reach it through the hosts file beside it.
 * Start: java -cp target/classes stubserver.StationServer [data file] (as root, for ports 80 and 443).
 */
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The HTTP in this stub is only what the app needs: each connection carries one request and is
 * closed after the answer, a request body is read only through Content-Length, so a chunked body
 * reads as empty, and the method is never looked at, so GET and POST on one path answer alike.
 */
public class StationServer {
    private static final String[] INFO = {"station_id", "station_name", "station_type", "elevation",
            "station_height", "lat", "lng", "lv_normal", "lv_warning", "lv_danger"};
    private static final String[] READING = {"station_id", "date_recieve", "water_height", "height_rate",
            "rain_mm", "rain1hr", "rain24hr", "temperature", "humidity", "pressure", "status"};
    private static final Pattern JSON_PAIR =
            Pattern.compile("\"([^\"]+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)");

    private final Map<String, Map<String, String>> stations = new LinkedHashMap<>();
    private final List<Map<String, String>> readings = new ArrayList<>();
    /** Every request's parameters (query and JSON body) with "path" and "scheme", in arrival order. */
    public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<>());
    /** Subscriptions as "device_id/station_id" mapped to the messaging token. */
    public final Map<String, String> subscriptions = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<ServerSocket> sockets = new ArrayList<>();

    public StationServer(Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            String[] cells = line.split(",", -1);
            if (line.startsWith("station,")) {
                Map<String, String> station = record(INFO, cells);
                stations.put(station.get("station_id"), station);
            } else if (line.startsWith("reading,")) {
                readings.add(record(READING, cells));
            }
        }
        readings.sort(Comparator.comparing((Map<String, String> r) -> r.get("date_recieve")).reversed());
    }

    private static Map<String, String> record(String[] keys, String[] cells) {
        Map<String, String> record = new LinkedHashMap<>();
        for (int i = 0; i < keys.length; i++) {
            record.put(keys[i], cells[i + 1].trim());
        }
        return record;
    }

    public void start(int httpPort, int httpsPort, String keystore, String password) throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        listen(new ServerSocket(httpPort, 50, loopback), "http");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        listen(tls.getServerSocketFactory().createServerSocket(httpsPort, 50, loopback), "https");
    }

    public void stop() throws IOException {
        for (ServerSocket socket : sockets) {
            socket.close();
        }
    }

    private void listen(final ServerSocket server, final String scheme) {
        sockets.add(server);
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket socket = server.accept();
                    new Thread(() -> serve(socket, scheme)).start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "stub-server-" + scheme);
        accept.setDaemon(true);
        accept.start();
    }

    private void serve(Socket socket, String scheme) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String requestLine = readLine(in);
            int contentLength = 0;
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                if (header.toLowerCase().startsWith("content-length:")) {
                    contentLength = Integer.parseInt(header.substring(15).trim());
                }
            }
            byte[] body = in.readNBytes(contentLength);
            // The app sends station=[3, 7] unencoded, so the target runs to the last " HTTP/".
            String target = requestLine.substring(requestLine.indexOf(' ') + 1, requestLine.lastIndexOf(" HTTP/"));
            String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
            Map<String, String> params = new HashMap<>();
            if (target.contains("?")) {
                for (String pair : target.substring(target.indexOf('?') + 1).split("&")) {
                    String[] kv = pair.split("=", 2);
                    params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            // Body pairs are picked out by a pattern, not by a JSON parser: a "key": value pair
            // nested in an object is read as if it stood at the top level, an array value is cut
            // at its first comma, and escapes other than \/ stay as sent.
            Matcher m = JSON_PAIR.matcher(new String(body, StandardCharsets.UTF_8));
            while (m.find()) {
                params.put(m.group(1), m.group(3) != null ? m.group(3).replace("\\/", "/") : m.group(2));
            }
            params.put("path", path);
            params.put("scheme", scheme);
            respond(s.getOutputStream(), path, params);
            received.add(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private void respond(OutputStream out, String path, Map<String, String> params) throws Exception {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] answer;
        if (path.equals("/android/station_tool.php")) {
            String json = stationTool(params);
            status = json == null ? 400 : 200;
            answer = (json == null ? "{\"error\":\"unknown tool\"}" : json).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/android1/user_tool.php")) {
            String json = userTool(params);
            status = json.contains("\"error\"") ? 400 : 200;
            answer = json.getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/composite/36loop_radarcomposite.gif")) {
            type = "image/gif";
            answer = radarImage();
        } else {
            status = 404;
            answer = "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
        }
        // Every status other than 200 gets the reason phrase Error, where HTTP names 400 Bad
        // Request and 404 Not Found.
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + answer.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(answer);
        out.flush();
    }

    private String stationTool(Map<String, String> params) throws ParseException {
        String tool = String.valueOf(params.get("tool"));
        List<String> saved = stationList(params.get("station"));
        List<String> rows = new ArrayList<>();
        switch (tool) {
            case "getStation":
                for (String id : saved) {
                    Map<String, String> station = stations.get(id);
                    if (station == null) {
                        continue;
                    }
                    Map<String, String> newest = readingsOf(id, null, null).stream().findFirst().orElse(new HashMap<>());
                    Map<String, String> info = new LinkedHashMap<>(station);
                    info.put("last_active", newest.getOrDefault("date_recieve", ""));
                    Map<String, String> last = new LinkedHashMap<>();
                    for (String key : Arrays.asList("status", "water_height", "height_rate", "rain_mm",
                            "temperature", "humidity", "pressure")) {
                        last.put(key, newest.getOrDefault(key, key.equals("status") ? "NORMAL" : "0"));
                    }
                    rows.add("{\"stationInfo\":" + json(info) + ",\"last_data\":" + json(last) + "}");
                }
                break;
            case "getAddStation":
                for (Map<String, String> station : stations.values()) {
                    if (!saved.contains(station.get("station_id"))) {
                        Map<String, String> row = new LinkedHashMap<>();
                        row.put("station_id", station.get("station_id"));
                        row.put("station_name", station.get("station_name"));
                        rows.add(json(row));
                    }
                }
                break;
            case "getStationData":
            case "getStationDataChart":
                SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy");
                Date a = day.parse(params.get("startDate"));
                Date b = day.parse(params.get("endDate"));
                Date from = a.before(b) ? a : b;
                Date to = new Date((a.before(b) ? b : a).getTime() + 24L * 60 * 60 * 1000);
                boolean chart = tool.equals("getStationDataChart");
                String field = params.get("data");
                for (Map<String, String> r : readingsOf(params.get("stationId"), from, to)) {
                    String zeroField = chart ? field : "water_height";
                    if ("0".equals(params.get("zeroShow")) && Double.parseDouble(r.get(zeroField)) == 0) {
                        continue;
                    }
                    if (!chart && "1".equals(params.get("notNormal")) && r.get("status").equals("NORMAL")) {
                        continue;
                    }
                    Map<String, String> row = new LinkedHashMap<>(r);
                    row.remove("station_id");
                    if (chart) {
                        row = new LinkedHashMap<>();
                        row.put("chart_date", r.get("date_recieve"));
                        row.put(field, r.get(field));
                    } else {
                        row.remove("rain1hr");
                        row.remove("rain24hr");
                    }
                    rows.add(json(row));
                }
                break;
            default:
                return null;
        }
        return "[" + String.join(",", rows) + "]";
    }

    private String userTool(Map<String, String> params) {
        String device = params.get("device_id");
        String station = params.get("station_id");
        String tool = String.valueOf(params.get("tool"));
        if (device == null || station == null || !(tool.equals("subscribe") || tool.equals("unsubscribe"))) {
            return "{\"status\":\"error\",\"error\":\"tool, device_id and station_id are needed\"}";
        }
        if (tool.equals("subscribe")) {
            subscriptions.put(device + "/" + station, String.valueOf(params.get("firebase_token")));
        } else {
            subscriptions.remove(device + "/" + station);
        }
        return "{\"status\":\"ok\",\"tool\":\"" + tool + "\",\"station_id\":\"" + escape(station) + "\"}";
    }

    private static List<String> stationList(String param) {
        List<String> ids = new ArrayList<>();
        if (param != null && !param.equals("null")) {
            for (String id : param.replace("[", "").replace("]", "").split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }

    /** A station's readings, newest first, from (inclusive) to (exclusive) when given. */
    private List<Map<String, String>> readingsOf(String id, Date from, Date to) throws ParseException {
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> r : readings) {
            Date at = time.parse(r.get("date_recieve"));
            if (r.get("station_id").equals(id) && (from == null || (!at.before(from) && at.before(to)))) {
                list.add(r);
            }
        }
        return list;
    }

    private static String json(Map<String, String> map) {
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> e : map.entrySet()) {
            String v = e.getValue();
            boolean number = v.matches("-?\\d+(\\.\\d+)?") && !e.getKey().equals("station_id");
            pairs.add("\"" + e.getKey() + "\":" + (number ? v : "\"" + escape(v) + "\""));
        }
        return "{" + String.join(",", pairs) + "}";
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * The radar image in this stub is one fixed 120 by 120 picture, a filled circle on a plain
     * ground, drawn afresh for each request and encoded as GIF, so it carries no weather data.
     */
    private static byte[] radarImage() throws IOException {
        BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0, 90, 160));
        g.fillRect(0, 0, 120, 120);
        g.setColor(new Color(0, 200, 80));
        g.fillOval(30, 30, 60, 60);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 0 ? args[0] : "stubs/stations.csv");
        StationServer server = new StationServer(data);
        server.start(80, 443, System.getProperty("stub.keystore", "target/stub-server.p12"),
                System.getProperty("stub.password", "changeit"));
        System.out.println("Station server stand-in on 127.0.0.1:80 and :443, data from " + data);
        Thread.currentThread().join();
    }
}
