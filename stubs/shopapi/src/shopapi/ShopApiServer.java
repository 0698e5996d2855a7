/*
 * STAND-IN for the shop's own back end (the shop API), which can't be had here. A small working
 * replacement on this machine, with the JDK's HTTP server: it answers every module that the app
 * calls, in the format the app parses ({"response":{"status":..,"data":[..]}}, every value
 * URL-encoded UTF-8). Posts and customer attributes come from the data file shop-data.tsv beside
 * this folder; devices, stamps, points and attribute values are kept in memory for the run.
 *
 *   java -cp target/test-classes shopapi.ShopApiServer [port] [data file]
 */
package shopapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShopApiServer {

    public static final int DEFAULT_PORT = 80;
    public static final String DEFAULT_DATA = "stubs/shopapi/shop-data.tsv";
    /** The path of the app's jm_api_path string. */
    private static final String API_PATH = "/api/";
    private static final String IMAGE_PATH = "/images/";

    /** One device, known by its registration token. */
    public static class Device {
        public final String customerNo;
        public final String registerDate;
        /** One entry a collected stamp, oldest first: null while unspent, else the day of use (M/d). */
        public final List<String> stamps = new ArrayList<>();
        public final Map<String, String> attributes = new HashMap<>();

        Device(String customerNo, String registerDate) {
            this.customerNo = customerNo;
            this.registerDate = registerDate;
        }

        public int points() {
            int points = 0;
            for (String used : stamps) {
                if (used == null) {
                    points++;
                }
            }
            return points;
        }
    }

    private final Path dataDir;
    /** Post rows of the data file by module: post_id, post_title, post_content, post_image, post_date, start, end, use. */
    private final Map<String, List<String[]>> posts = new HashMap<>();
    /** Attribute rows of the data file: key, name, type, options. */
    private final List<String[]> attributeRows = new ArrayList<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Set<String> failingModules = new HashSet<>();
    private int lastCustomerNo = 0;
    private final HttpServer server;

    public ShopApiServer(int port, Path dataFile) throws IOException {
        dataDir = dataFile.toAbsolutePath().getParent();
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] cells = line.split("\t", -1);
            String[] row = Arrays.copyOfRange(cells, 1, cells.length);
            if (cells[0].equals("attribute")) {
                attributeRows.add(row);
            } else {
                posts.computeIfAbsent(cells[0], k -> new ArrayList<>()).add(row);
            }
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path data = Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA);
        new ShopApiServer(port, data).start();
        System.out.println("shop API stand-in on http://localhost:" + port + API_PATH);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The device registered under this token, or null. */
    public synchronized Device device(String token) {
        return devices.get(token);
    }

    /** The tokens registered so far. */
    public synchronized Set<String> tokens() {
        return new HashSet<>(devices.keySet());
    }

    /** From now on this module answers HTTP 500, as a broken back end would. */
    public synchronized void failModule(String module) {
        failingModules.add(module);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith(IMAGE_PATH)) {
            Path file = dataDir.resolve(path.substring(IMAGE_PATH.length())).normalize();
            if (file.getParent().equals(dataDir) && file.toString().endsWith(".png") && Files.isRegularFile(file)) {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                send(exchange, 200, Files.readAllBytes(file));
            } else {
                send(exchange, 404, new byte[0]);
            }
            return;
        }
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String module = query.getOrDefault("module", "");
        if (!path.equals(API_PATH)) {
            send(exchange, 404, new byte[0]);
        } else if (failingModules.contains(module)) {
            answer(exchange, 500, "ng", new ArrayList<>());
        } else {
            try {
                answerModule(exchange, module, query);
            } catch (NumberFormatException e) {
                answer(exchange, 400, "ng", new ArrayList<>());
            }
        }
    }

    private void answerModule(HttpExchange exchange, String module, Map<String, String> query) throws IOException {
        List<Map<String, Object>> data = new ArrayList<>();
        String token = query.getOrDefault("device_token", "");
        Device device = devices.get(token);
        boolean ok = true;
        switch (module) {
            case "register":
                if (token.isEmpty()) {
                    ok = false;
                } else if (device == null) {
                    lastCustomerNo++;
                    devices.put(token, new Device(String.format("%06d", lastCustomerNo),
                            LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy.MM.dd"))));
                }
                break;
            case "coupon":
            case "topics":
            case "top_image":
                String host = exchange.getRequestHeaders().getFirst("Host");
                for (String[] post : posts.getOrDefault(module, new ArrayList<>())) {
                    String image = post[3];
                    if (!image.isEmpty() && !image.startsWith("http")) {
                        image = "http://" + host + IMAGE_PATH + image;
                    }
                    data.add(article(post[0], post[1], post[2], image, post[4], post[5], post[6], post[7]));
                }
                break;
            case "customer":
                if (device != null) {
                    data.add(article(device.customerNo, device.customerNo, "", "", device.registerDate, "", "", ""));
                }
                break;
            case "stamp_table":
                int columns = Integer.parseInt(query.getOrDefault("column", ""));
                int rows = Integer.parseInt(query.getOrDefault("row", ""));
                for (int i = 0; i < columns * rows; i++) {
                    boolean got = device != null && i < device.stamps.size();
                    String used = got ? device.stamps.get(i) : null;
                    Map<String, Object> stamp = new LinkedHashMap<>();
                    stamp.put("stamp_no", String.valueOf(i + 1));
                    stamp.put("row", String.valueOf(i / columns + 1));
                    stamp.put("column", String.valueOf(i % columns + 1));
                    stamp.put("get_flag", got ? "1" : "0");
                    stamp.put("use_flag", used != null ? "1" : "0");
                    stamp.put("use_display", used != null ? used : "");
                    data.add(stamp);
                }
                break;
            case "stamp_points":
                Map<String, Object> points = new LinkedHashMap<>();
                points.put("stamp_points", String.valueOf(device == null ? 0 : device.points()));
                data.add(points);
                break;
            case "stamp_depression":
                int count = Integer.parseInt(query.getOrDefault("stamp_cnt", ""));
                ok = device != null && count > 0;
                for (int i = 0; ok && i < count; i++) {
                    device.stamps.add(null);
                }
                break;
            case "stamp_consume":
                int spend = Integer.parseInt(query.getOrDefault("point", ""));
                ok = device != null && spend > 0 && spend <= device.points();
                LocalDate today = LocalDate.now();
                for (int i = 0; ok && spend > 0; i++) {
                    if (device.stamps.get(i) == null) {
                        device.stamps.set(i, today.getMonthValue() + "/" + today.getDayOfMonth());
                        spend--;
                    }
                }
                break;
            case "attribute_list":
                for (int i = 0; i < attributeRows.size(); i++) {
                    String[] attribute = attributeRows.get(i);
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("attribute_base_id", String.valueOf(i + 1));
                    row.put("attribute_type", attribute[2]);
                    row.put("attribute_key", attribute[0]);
                    row.put("attribute_name", attribute[1]);
                    List<Map<String, Object>> options = new ArrayList<>();
                    for (String option : attribute[3].isEmpty() ? new String[0] : attribute[3].split(",")) {
                        Map<String, Object> choice = new LinkedHashMap<>();
                        choice.put("option_value", option.substring(0, option.indexOf(':')));
                        choice.put("option_name", option.substring(option.indexOf(':') + 1));
                        options.add(choice);
                    }
                    row.put("options", options);
                    data.add(row);
                }
                break;
            case "attribute_register":
                Map<String, String> values = new HashMap<>();
                ok = device != null;
                for (String[] attribute : attributeRows) {
                    String value = query.getOrDefault(attribute[0], "");
                    boolean known = !attribute[2].equals("select")
                            || ("," + attribute[3]).contains("," + value + ":");
                    ok = ok && !value.isEmpty() && known;
                    values.put(attribute[0], value);
                }
                if (ok) {
                    device.attributes.putAll(values);
                }
                break;
            default:
                answer(exchange, 400, "ng", data);
                return;
        }
        answer(exchange, 200, ok ? "ok" : "ng", data);
    }

    private static Map<String, Object> article(String id, String title, String content, String image,
                                               String date, String start, String end, String use) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("post_id", id);
        row.put("post_title", title);
        row.put("post_content", content);
        row.put("post_image", image);
        row.put("post_date", date);
        row.put("start", start);
        row.put("end", end);
        row.put("use", use);
        return row;
    }

    private static void answer(HttpExchange exchange, int code, String status, List<Map<String, Object>> data)
            throws IOException {
        String body = "{\"response\":{\"status\":\"" + status + "\",\"data\":" + json(data) + "}}";
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Every string is URL-encoded, which leaves nothing in it that JSON would have to escape. */
    @SuppressWarnings("unchecked")
    private static String json(Object value) {
        StringBuilder out = new StringBuilder();
        if (value instanceof List) {
            out.append('[');
            for (Object item : (List<Object>) value) {
                out.append(out.length() > 1 ? "," : "").append(json(item));
            }
            out.append(']');
        } else if (value instanceof Map) {
            out.append('{');
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append('"').append(entry.getKey()).append("\":")
                        .append(json(entry.getValue()));
            }
            out.append('}');
        } else {
            out.append('"').append(URLEncoder.encode((String) value, StandardCharsets.UTF_8)).append('"');
        }
        return out.toString();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
