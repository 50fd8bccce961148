// A stand-in for the dealer's web service (.../api/WebserviceMasterController.php) and the rewards server
// (.../RewardPoints/RewardPoints.aspx, .../RecentTransactions/RecentTransactions.aspx), on loopback only,
// for runs and tests of the app. JDK only. The dealer's data comes from stubs/dealer-data.json; what the app
// submits is kept in memory with new ids.
// Run from the project's root: java stubs/DealerServiceStub.java [port]      In-process: DealerServiceStub.start(0) ... stop().
// It serves plain sockets rather than com.sun.net.httpserver: Main's booking-URL GET puts the JSON into the
// query string unencoded ({ and "), which com.sun.net.httpserver refuses with 400 before any handler runs.
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DealerServiceStub {

    private static ServerSocket server;
    private static Thread acceptor;
    private static String base;
    private static Map<String, Object> data;
    /** Parsed requests by method name ("webservice", or RewardPoints / RecentTransactions). */
    private static final Map<String, List<Map<String, Object>>> received = new HashMap<>();
    /** What the app submitted, by kind (users, vehicles, collisions, ...) and id. */
    private static final Map<String, Map<String, Map<String, Object>>> store = new HashMap<>();
    private static final Map<String, Integer> lastId = new HashMap<>();

    /** Methods of the web service and the request fields the app always sends for each. */
    private static final Map<String, String[]> REQUIRED = new HashMap<>();
    static {
        String[][] table = {
            {"GetInfo"}, {"forceUpdateStatus"}, {"saveDownloadCounts", "mobile_type"},
            {"dealViewedCustomers", "dealid", "seendate", "viewedFrom"},
            {"createOrUpdateProfile", "dealerId", "firstName", "lastName", "phoneNumber", "email"},
            {"ChangePersonalProfile", "dealerId"},
            {"SubmitVehicleProfile", "userId", "make", "model", "year"},
            {"ChangeVehicleProfile", "vehicleId", "userId", "make", "model", "year"},
            {"DeleteVehicleProfile", "vehicleId", "dealerId"},
            {"submitDriverProfile"},
            {"submitInsuranceProfile", "dealerId", "InsuranceVendor", "InsurancePolicyNo", "InsuranceAgentName",
                "InsuranceAgentPhone", "InsuranceAgentEmail"},
            {"SubmitQuoteRequest", "dealerId", "userId", "date"},
            {"GetAllDealCategories", "dealerId"}, {"GetDealsByCategory", "dealerId", "categoryId"},
            {"GetDealDetails", "dealerId", "dealId"}, {"GetNews", "dealerId"},
            {"GetCMake"}, {"GetSModel", "cMake"}, {"GetYears", "cMake", "sModel"}, {"GetALLYears"},
            {"GetInventoryByStockValue", "StockNo"},
            {"SubmitRequestInfo", "cMake", "SModel", "stockNo", "year", "date"},
            {"SumbitInventoryTestDrive", "userId", "date", "SModel"},
            {"submitCollisionInfo", "CollisionNo", "CollisionDateTime", "CollisionAddress"},
            {"submitOtherDriverInfo", "CollisionID", "CollisionNo"}, {"submitPoliceInfo", "CollisionID", "CollisionNo"},
            {"submitAddnlInfo", "CollisionID", "CollisionNo"}, {"DeleteCollisionReport", "collisionId", "userId"},
            {"SubmitReferral", "user_id", "referrer_name", "referrer_phone", "referrer_email"},
            {"GetAppointmentDetails", "dealerId", "alertId"}, {"SubmitConfirmation", "dealerId", "userId", "alertId"},
            {"SubmitCustomerFeedback", "dealerId", "userId", "service", "date", "overall", "quality", "timeline",
                "courtesy"},
            {"submitApplnInfo", "dealerId", "userId", "AppointmentService", "AppointmentDate"},
            {"getPaymentList"},
        };
        for (String[] row : table) {
            REQUIRED.put(row[0], java.util.Arrays.copyOfRange(row, 1, row.length));
        }
    }

    public static void main(String[] args) throws InterruptedException {
        String url = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Dealer service stand-in: " + url + "/api/WebserviceMasterController.php, "
                + url + "/RewardPoints/RewardPoints.aspx, " + url + "/RecentTransactions/RecentTransactions.aspx");
        Thread.currentThread().join();
    }

    /** Loads the data file, listens on 127.0.0.1:port (0 = any free port), returns e.g. "http://127.0.0.1:PORT". */
    public static synchronized String start(int port) {
        if (server != null) {
            return base;
        }
        try {
            data = map(Json.parse(Files.readString(Path.of("stubs/dealer-data.json"))));
            server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        base = "http://127.0.0.1:" + server.getLocalPort();
        for (Object a : list(data.get("appointments"))) {
            table("appointments").put(s(map(a), "alertId"), new LinkedHashMap<>(map(a)));
        }
        ServerSocket listening = server;
        acceptor = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket socket = listening.accept();
                    if (listening.isClosed()) {
                        socket.close();
                        break;
                    }
                    Thread worker = new Thread(() -> serve(socket));
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "DealerServiceStub");
        acceptor.setDaemon(true);
        acceptor.start();
        return base;
    }

    /** Stops listening and forgets everything received and stored. */
    public static synchronized void stop() {
        if (server != null) {
            try {
                server.close();
                // The socket is closed for good only once the acceptor has left accept().
                acceptor.join(5000);
            } catch (IOException | InterruptedException ignored) {
            }
        }
        server = null;
        received.clear();
        store.clear();
        lastId.clear();
    }

    /** The parsed request JSON objects received for a method (plus "db_name"), oldest first. */
    public static synchronized List<Map<String, Object>> received(String method) {
        return new ArrayList<>(received.getOrDefault(method, new ArrayList<>()));
    }

    /** What is stored now of one kind, by id: users, vehicles, drivers, collisions, quotes, referrals,
     *  feedback, requests, testDrives, views, downloads, appointments, confirmations. */
    public static synchronized Map<String, Map<String, Object>> stored(String kind) {
        return new LinkedHashMap<>(table(kind));
    }

    // ---- HTTP ----

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String line = readLine(in);
            if (line == null || line.indexOf(' ') < 0) {
                return;
            }
            int a = line.indexOf(' '), b = line.lastIndexOf(' ');
            String verb = line.substring(0, a);
            String target = b > a ? line.substring(a + 1, b) : line.substring(a + 1);
            int length = 0;
            OutputStream out = s.getOutputStream();
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                String key = h.substring(0, Math.max(0, h.indexOf(':'))).trim().toLowerCase();
                String value = h.substring(h.indexOf(':') + 1).trim().toLowerCase();
                if (key.equals("content-length")) {
                    length = Integer.parseInt(value);
                } else if (key.equals("expect") && value.contains("100-continue")) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
            }
            // Only Content-Length sets how much of the body is read, so a request body sent with
            // chunked transfer encoding is read as empty here, unlike an HTTP/1.1 server, which
            // must accept chunked request bodies.
            byte[] body = in.readNBytes(length);
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Map<String, String> params = form(q < 0 ? "" : target.substring(q + 1));
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (verb.equals("POST")) {
                params.putAll(text.startsWith("{") ? Map.of("json", text) : form(text));
            }
            int status = 200;
            String reply;
            if (path.endsWith("WebserviceMasterController.php")) {
                reply = Json.write(service(params));
            } else if (path.endsWith("RewardPoints.aspx") || path.endsWith("RecentTransactions.aspx")) {
                reply = rewards(path.endsWith("RewardPoints.aspx") ? "RewardPoints" : "RecentTransactions", params);
            } else {
                status = 404;
                reply = "{\"resultCode\":\"1\",\"message\":\"Not found\"}";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found")
                    + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // a broken exchange ends only that connection
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
    }

    /** Form or query text to a map; a value that is not valid URL encoding (Main's raw JSON) is kept as it is. */
    private static Map<String, String> form(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(key), decode(value));
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ---- rewards server ----

    /** RewardPoints: the member for DealershipID + Username + Password, or -1. RecentTransactions: the
     *  member's transactions (by UID) as a JSON array, [] when there is no such member. */
    private static synchronized String rewards(String method, Map<String, String> form) {
        received.computeIfAbsent(method, k -> new ArrayList<>()).add(new LinkedHashMap<>(form));
        Map<String, Object> rewards = map(data.get("rewards"));
        for (Object o : list(rewards.get("members"))) {
            Map<String, Object> member = map(o);
            if (method.equals("RecentTransactions") && s(member, "UID").equals(form.get("UID"))) {
                return Json.write(member.get("transactions"));
            }
            if (method.equals("RewardPoints") && s(rewards, "dealershipId").equals(form.get("DealershipID"))
                    && s(member, "Username").equalsIgnoreCase(String.valueOf(form.get("Username")).trim())
                    && s(member, "Password").equals(form.get("Password"))) {
                Map<String, Object> reply = new LinkedHashMap<>();
                for (String key : new String[] {"FirstName", "LastName", "Points", "MemberID", "MemberSince", "UID"}) {
                    reply.put(key, member.get(key));
                }
                return Json.write(reply);
            }
        }
        // RewardForm counts a reply that is not a JSON object as a failed login.
        return method.equals("RewardPoints") ? "-1" : "[]";
    }

    // ---- web service ----

    private static synchronized Map<String, Object> service(Map<String, String> params) {
        Map<String, Object> q;
        try {
            q = map(Json.parse(String.valueOf(params.get("json"))));
        } catch (RuntimeException e) {
            return fail("1", "The json field is missing or is not a JSON object");
        }
        String method = s(q, "webservice");
        if (params.containsKey("db_name")) {
            q.put("db_name", params.get("db_name"));
        }
        received.computeIfAbsent(method == null ? "" : method, k -> new ArrayList<>()).add(q);
        Map<String, Object> reply = answer(method, params.get("db_name"), q);
        if (method != null && method.matches("submit(CollisionInfo|OtherDriverInfo|PoliceInfo|AddnlInfo)")) {
            // The collision screens parse CollisionID and userId out of every reply, failures too.
            reply.putIfAbsent("CollisionID", q.containsKey("CollisionID") ? s(q, "CollisionID") : "0");
            reply.putIfAbsent("userId", q.containsKey("userId") ? s(q, "userId") : "");
        }
        return reply;
    }

    private static Map<String, Object> answer(String method, String db, Map<String, Object> q) {
        Map<String, Object> app = map(data.get("app"));
        if (method == null || !REQUIRED.containsKey(method)) {
            return fail("1", "Unknown webservice " + method);
        }
        // The install count goes to the market area's database, which the app names in db_name.
        if (!s(app, "dbName").equals(db) && !method.equals("saveDownloadCounts")) {
            return fail("1", "Unknown db_name " + db);
        }
        List<String> missing = new ArrayList<>();
        for (String field : REQUIRED.get(method)) {
            if (q.get(field) == null) {
                missing.add(field);
            }
        }
        if (!missing.isEmpty()) {
            return fail("1", "Missing " + String.join(", ", missing));
        }
        Map<String, Object> r = ok();
        String userId = s(q, "userId");
        switch (method) {
            case "GetInfo":
                r.put("getinfo", List.of(data.get("dealer")));
                if (Boolean.parseBoolean(s(q, "getOnlineBookingUrl"))) {
                    String url = s(app, "onlineBookingUrl");
                    r.put("onlineBookingUrl", url.startsWith("/") ? base + url : url);
                }
                return r;
            case "forceUpdateStatus":
                r.put("versionName", app.get("versionName"));
                r.put("forceUpdate", app.get("forceUpdate"));
                return r;
            case "saveDownloadCounts":
                add("downloads", q);
                r.put("downloadCount", String.valueOf(table("downloads").size()));
                return r;
            case "dealViewedCustomers":
                if (find("deals", "id", s(q, "dealid")) == null) {
                    return fail("2", "No deal " + s(q, "dealid"));
                }
                r.put("viewedCustomerID", add("views", q));
                return r;
            case "createOrUpdateProfile":
            case "ChangePersonalProfile":
                if (method.equals("ChangePersonalProfile") && (userId == null || !table("users").containsKey(userId))) {
                    return fail("2", "No user " + userId);
                }
                if (userId == null) {
                    userId = add("users", q);
                } else {
                    table("users").computeIfAbsent(userId, k -> new LinkedHashMap<>()).putAll(fields(q));
                }
                r.put("userId", userId);
                return r;
            case "submitInsuranceProfile":
                if (userId == null) {
                    userId = add("users", new HashMap<>());
                }
                table("users").computeIfAbsent(userId, k -> new LinkedHashMap<>()).put("insurance", fields(q));
                r.put("userId", userId);
                return r;
            case "submitDriverProfile": {
                // The plates sent replace the stored ones (a deleted plate is left out of the request).
                Map<String, Object> driver = table("drivers").computeIfAbsent(userId == null ? "" : userId,
                        k -> new LinkedHashMap<>());
                driver.keySet().removeIf(k -> k.startsWith("PlateNo") || k.startsWith("PlateExp"));
                driver.putAll(fields(q));
                if (userId != null) {
                    r.put("userId", userId);
                }
                return r;
            }
            case "SubmitVehicleProfile":
                r.put("vehicleId", add("vehicles", q));
                return r;
            case "ChangeVehicleProfile":
            case "DeleteVehicleProfile": {
                String id = s(q, "vehicleId");
                Map<String, Object> vehicle = table("vehicles").get(id);
                if (vehicle == null || (userId != null && !userId.equals(s(vehicle, "userId")))) {
                    return fail("2", "No vehicle " + id + " of user " + userId);
                }
                if (method.equals("DeleteVehicleProfile")) {
                    table("vehicles").remove(id);
                } else {
                    vehicle.putAll(fields(q));
                }
                r.put("vehicleId", id);
                return r;
            }
            case "SubmitQuoteRequest":
                r.put("quoteId", add("quotes", q));
                return r;
            case "GetAllDealCategories": {
                List<Object> categories = new ArrayList<>();
                for (Object o : list(data.get("categories"))) {
                    Map<String, Object> category = new LinkedHashMap<>(map(o));
                    category.put("number", String.valueOf(filter("deals", "categoryId", s(category, "id")).size()));
                    categories.add(category);
                }
                r.put("categories", categories);
                return r;
            }
            case "GetDealsByCategory": {
                List<Object> deals = new ArrayList<>();
                for (Map<String, Object> deal : filter("deals", "categoryId", s(q, "categoryId"))) {
                    deals.add(Map.of("id", deal.get("id"), "name", deal.get("name")));
                }
                r.put("deals", deals);
                return r;
            }
            case "GetDealDetails": {
                Map<String, Object> deal = find("deals", "id", s(q, "dealId"));
                if (deal == null) {
                    return fail("2", "No deal " + s(q, "dealId"));
                }
                r.put("deal", List.of(deal));
                return r;
            }
            case "GetNews":
                r.put("news", data.get("news"));
                return r;
            case "GetCMake":
                r.put("cmake", distinct("c_make", null, null));
                return r;
            case "GetSModel":
                r.put("smodel", distinct("s_model", s(q, "cMake"), "%"));
                return r;
            case "GetYears":
            case "GetALLYears":
                r.put("years", distinct("year", method.equals("GetYears") ? s(q, "cMake") : null, s(q, "sModel")));
                return r;
            case "GetInventoryByStockValue": {
                List<Map<String, Object>> cars = filter("inventory", "stock_number", s(q, "StockNo"));
                if (cars.isEmpty()) {
                    r = fail("2", "No vehicle in stock as " + s(q, "StockNo"));
                }
                r.put("inventory", cars);
                return r;
            }
            case "SubmitRequestInfo":
            case "SumbitInventoryTestDrive": {
                String stockNo = s(q, method.equals("SubmitRequestInfo") ? "stockNo" : "StockNo");
                if (stockNo != null && filter("inventory", "stock_number", stockNo).isEmpty()) {
                    return fail("2", "No vehicle in stock as " + stockNo);
                }
                boolean info = method.equals("SubmitRequestInfo");
                r.put(info ? "requestId" : "testDriveId", add(info ? "requests" : "testDrives", q));
                return r;
            }
            case "submitCollisionInfo": {
                String id = s(q, "CollisionID");
                if (id != null && !table("collisions").containsKey(id)) {
                    return fail("2", "No collision report " + id);
                }
                if (id == null) {
                    id = add("collisions", new HashMap<>());
                }
                Map<String, Object> collision = table("collisions").get(id);
                collision.put("userId", userId);
                collision.put("accident", fields(q));
                r.put("CollisionID", id);
                r.put("userId", userId == null ? "" : userId);
                return r;
            }
            case "submitOtherDriverInfo":
            case "submitPoliceInfo":
            case "submitAddnlInfo": {
                String id = s(q, "CollisionID");
                Map<String, Object> collision = table("collisions").get(id);
                if (collision == null) {
                    return fail("2", "No collision report " + id);
                }
                collision.put(method.equals("submitOtherDriverInfo") ? "otherDriver"
                        : method.equals("submitPoliceInfo") ? "police" : "additional", fields(q));
                r.put("CollisionID", id);
                r.put("userId", collision.get("userId") == null ? "" : collision.get("userId"));
                return r;
            }
            case "DeleteCollisionReport": {
                String id = s(q, "collisionId");
                Map<String, Object> collision = table("collisions").get(id);
                if (collision == null || (collision.get("userId") != null && !userId.equals(s(collision, "userId")))) {
                    return fail("2", "No collision report " + id + " of user " + userId);
                }
                table("collisions").remove(id);
                return r;
            }
            case "SubmitReferral":
                r.put("referralId", add("referrals", q));
                return r;
            case "GetAppointmentDetails":
            case "SubmitConfirmation": {
                Map<String, Object> appointment = table("appointments").get(s(q, "alertId"));
                if (appointment == null) {
                    return fail("2", "No appointment " + s(q, "alertId"));
                }
                if (method.equals("SubmitConfirmation")) {
                    appointment.put("Confirmed", true);
                    r.put("confirmationId", add("confirmations", q));
                } else {
                    r.putAll(appointment);
                }
                return r;
            }
            case "SubmitCustomerFeedback":
                r.put("feedbackId", add("feedback", q));
                return r;
            case "submitApplnInfo": {
                // A requested appointment can be read back by GetAppointmentDetails / SubmitConfirmation with its id.
                Map<String, Object> appointment = new LinkedHashMap<>(fields(q));
                appointment.put("OperationDescriptions", q.get("AppointmentService"));
                appointment.put("AppointmentDateTime", q.get("AppointmentDate"));
                appointment.put("VehicleMake", q.getOrDefault("AppointmentMake", ""));
                appointment.put("VehicleModel", q.getOrDefault("AppointmentModel", ""));
                appointment.put("VehicleYear", q.getOrDefault("AppointmentCarYear", ""));
                String id = add("appointments", appointment);
                table("appointments").get(id).put("alertId", id);
                r.put("appointmentId", id);
                return r;
            }
            case "getPaymentList":
                r.put("list", filter("payments", "userId", userId == null ? "" : userId));
                return r;
            default:
                return fail("1", "Unknown webservice " + method);
        }
    }

    private static Map<String, Object> ok() {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("resultCode", "0");
        return r;
    }

    private static Map<String, Object> fail(String code, String message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("resultCode", code);
        r.put("message", message);
        return r;
    }

    private static Map<String, Map<String, Object>> table(String kind) {
        return store.computeIfAbsent(kind, k -> new LinkedHashMap<>());
    }

    /** Stores the request's fields under a new id of that kind and returns the id. */
    private static String add(String kind, Map<String, Object> q) {
        Map<String, Map<String, Object>> t = table(kind);
        int n = lastId.getOrDefault(kind, 0);
        do {
            n++;
        } while (t.containsKey(String.valueOf(n)));
        lastId.put(kind, n);
        t.put(String.valueOf(n), fields(q));
        return String.valueOf(n);
    }

    private static Map<String, Object> fields(Map<String, Object> q) {
        Map<String, Object> copy = new LinkedHashMap<>(q);
        copy.remove("webservice");
        copy.remove("db_name");
        return copy;
    }

    /** Entries of a data-file list whose field equals value (as text, ignoring case). */
    private static List<Map<String, Object>> filter(String list, String field, String value) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Object o : list(data.get(list))) {
            if (String.valueOf(s(map(o), field)).equalsIgnoreCase(value)) {
                found.add(map(o));
            }
        }
        return found;
    }

    private static Map<String, Object> find(String list, String field, String value) {
        List<Map<String, Object>> found = filter(list, field, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Distinct inventory values of one field as [{field: value}], for a make (null = all) and a model ("%" = all). */
    private static List<Object> distinct(String field, String make, String model) {
        Set<String> values = new LinkedHashSet<>();
        for (Object o : list(data.get("inventory"))) {
            Map<String, Object> car = map(o);
            if ((make == null || make.equalsIgnoreCase(s(car, "c_make")))
                    && (model == null || model.equals("%") || model.equalsIgnoreCase(s(car, "s_model")))) {
                values.add(s(car, field));
            }
        }
        List<String> sorted = new ArrayList<>(values);
        sorted.sort(field.equals("year") ? Comparator.reverseOrder() : Comparator.naturalOrder());
        List<Object> reply = new ArrayList<>();
        for (String value : sorted) {
            reply.add(Map.of(field, value));
        }
        return reply;
    }

    /** A field as text: numbers without a fraction print as integers; null stays null. */
    private static String s(Map<String, Object> m, String key) {
        Object v = m.get(key);
        if (v instanceof Double && (Double) v == Math.rint((Double) v)) {
            return String.valueOf(((Double) v).longValue());
        }
        return v == null ? null : String.valueOf(v);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        if (!(o instanceof Map)) {
            throw new IllegalArgumentException("not a JSON object");
        }
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    /** A minimal JSON reader (objects as LinkedHashMap, arrays as ArrayList, Long/Double, String,
     *  Boolean, null) and writer. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.space();
            if (p.i != text.length()) {
                throw new IllegalArgumentException("Unexpected text at " + p.i);
            }
            return v;
        }

        private Object value() {
            space();
            if (i >= s.length()) {
                throw new IllegalArgumentException("Unexpected end");
            }
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (!eat('}')) {
                    do {
                        space();
                        String key = string();
                        expect(':');
                        m.put(key, value());
                    } while (eat(','));
                    expect('}');
                }
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (!eat(']')) {
                    do {
                        l.add(value());
                    } while (eat(','));
                    expect(']');
                }
                return l;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String n = s.substring(start, i);
            if (n.isEmpty()) {
                throw new IllegalArgumentException("Unexpected '" + c + "' at " + i);
            }
            return n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') {
                    return b.toString();
                }
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private boolean eat(char c) {
            space();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!eat(c)) {
                throw new IllegalArgumentException("Expected '" + c + "' at " + i);
            }
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep);
                    quote(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof Collection) {
                b.append('[');
                String sep = "";
                for (Object o : (Collection<?>) v) {
                    b.append(sep);
                    write(b, o);
                    sep = ",";
                }
                b.append(']');
            } else if (v == null || v instanceof Number || v instanceof Boolean) {
                b.append(v);
            } else {
                quote(b, v.toString());
            }
        }

        private static void quote(StringBuilder b, String text) {
            b.append('"');
            for (char c : text.toCharArray()) {
                if (c == '"' || c == '\\') {
                    b.append('\\').append(c);
                } else if (c < 0x20) {
                    b.append(String.format("\\u%04x", (int) c));
                } else {
                    b.append(c);
                }
            }
            b.append('"');
        }
    }
}
