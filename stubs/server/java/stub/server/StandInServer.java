/*
 * Stand-in for the app's web service (satellite list, emplacement, advertisement images and their
 * files) and for the geonames countryCode service, neither of which can be reached here
 * (GAPS.md section 8). Answers are computed from the request and the catalog satellites.csv.
 *
 * Data folder: stubs/server relative to the working directory, or the system property "stub.dir".
 * Port: 8777, or the first argument of main, or the system property "stub.port".
 * Alone: java -cp <gson jar>:<coordinates2country jar> stubs/server/java/stub/server/StandInServer.java
 *
 * Rules of this stand-in:
 * - Angles come from the formulas of the app's CahorsEmplacementCalc (copied, not called).
 * - Distances between satellites are the angles between their directions as seen from the site;
 *   along the visible arc the west-to-east order as seen is the orbital one. Apparent positions are
 *   (azimuth, elevation); on the LNB picture (30° wide) the LNB of a satellite sits opposite to it.
 * - SatPointage: of an even count, the western of the two middle satellites.
 * - Advertisement files are ads/<deviceType>/<name>_<language>.<png|jpg|gif>: the language is the
 *   part after the last '_' before the extension.
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.github.coordinates2country.Coordinates2Country;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs an HTTP server on the loopback address that answers a countryCode query, file downloads
 * under ads/ and four POST-only JSON pages, with requests handled on daemon threads. handle joins
 * and collapses the slashes of the path, picks the page, and wraps each JSON answer as {"d":
 * {Response, ErrorCode, ErrorMessage}}; a Fault gives a null Response with its code, and any
 * RuntimeException gives status 500. The satellite catalog is read once in the constructor, sorted
 * by longitude and only read after that by every request. Look turns a site and a satellite
 * longitude into azimuth, elevation and polarization, and from() places one direction against the
 * pointing one to lay out the LNBs. countryCode calls coordinates2country while holding a lock on
 * its class, so onLand's one-time loading of the library's map into static fields also runs under
 * that lock; the country name is then turned into a code through the aliases, the MIXUPS boxes and
 * Locale's English names.
 */
public class StandInServer {

    public static final int DEFAULT_PORT = 8777;
    /** Orbit radius in earth radii, as CahorsEmplacementCalc. */
    private static final double R = 6.611999988555908;
    private static final double MIN_ELEVATION = 5, MINI_LNB_SPACING = 4, MAX_SPREAD = 15, PICTURE_SPAN = 30;
    private static final int CUSTOM_ID = -666;
    private static final String JSON = "application/json; charset=utf-8", TEXT = "text/plain; charset=utf-8";
    /** coordinates2country names that differ from java.util.Locale's English ones. */
    private static final Map<String, String> COUNTRY_ALIASES = new HashMap<String, String>();

    static {
        String[] pairs = {"Myanmar", "MM", "East Timor", "TL", "Antigua and Barbuda", "AG",
                "Federated States of Micronesia", "FM", "Somaliland", "SO", "Ivory Coast", "CI",
                "Republic of the Congo", "CG", "Saint Kitts and Nevis", "KN", "Saint Lucia", "LC",
                "Saint Vincent and the Grenadines", "VC", "São Tomé and Príncipe", "ST",
                "United States of America", "US", "The Bahamas", "BS", "The Gambia", "GM",
                "Transnistria", "MD", "Trinidad and Tobago", "TT", "People's Republic of China", "CN",
                "Czech Republic", "CZ", "Democratic Republic of the Congo", "CD"};
        for (int i = 0; i < pairs.length; i += 2) {
            COUNTRY_ALIASES.put(pairs[i], pairs[i + 1]);
        }
    }

    /**
     * Countries of the app's country dialog that coordinates2country 1.2 names after another country
     * sharing their shade on its map: {name it gives, code, west, south, east, north bounds}.
     */
    private static final Object[][] MIXUPS = {{"Tajikistan", "ES", -18.5, 27.5, 4.5, 44.0},
            {"Morocco", "BE", 2.5, 49.4, 6.5, 51.6}, {"Bulgaria", "LU", 5.7, 49.4, 6.6, 50.2}};
    private static BufferedImage countryMap;
    private static final Set<Integer> countryShades = new HashSet<Integer>();

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dir;
    private final List<Sat> catalog;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private StandInServer(int port) throws IOException {
        dir = new File(System.getProperty("stub.dir", "stubs/server"));
        catalog = readCatalog(new File(dir, "satellites.csv"));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts the server on localhost at the given port (0: any free port). */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    /** Starts the server on the port of the system property "stub.port", 8777 without it. */
    public static StandInServer start() throws IOException {
        return start(Integer.getInteger("stub.port", DEFAULT_PORT));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        final StandInServer s = args.length > 0 ? start(Integer.parseInt(args[0])) : start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Stand-in server on http://localhost:" + s.getPort() + "/ with data in "
                + s.dir.getAbsolutePath() + " (Ctrl-C stops it)");
        new CountDownLatch(1).await();
    }

    /* ---------------------------------------------------------------- routing */

    private void handle(HttpExchange ex) throws IOException {
        try {
            // The app's image URL is "http://localhost:8777//ads/...", whose "//ads" reads as an authority.
            URI uri = ex.getRequestURI();
            String path = (uri.getScheme() == null && uri.getAuthority() != null ? "/" + uri.getAuthority() : "")
                    + (uri.getPath() == null ? "" : uri.getPath());
            path = path.replaceAll("/+", "/").replaceFirst("^/", "");
            boolean post = "POST".equals(ex.getRequestMethod());
            if (path.equals("countryCode")) {
                send(ex, 200, TEXT, countryCode(uri.getRawQuery()).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("ads/")) {
                serveFile(ex, path);
            } else if (!Arrays.asList("GetSatellites", "GetEmplacement", "GetEmplacementWithCustomSatellites",
                    "GetAdvertisementImages").contains(path)) {
                send(ex, 404, TEXT, ("No such page: " + path).getBytes(StandardCharsets.UTF_8));
            } else if (!post) {
                send(ex, 405, TEXT, "POST only".getBytes(StandardCharsets.UTF_8));
            } else {
                Object response;
                String code = "OK", message = "";
                try {
                    JsonObject req = parse(ex.getRequestBody());
                    response = path.equals("GetSatellites") ? satellites(req)
                            : path.equals("GetAdvertisementImages") ? adverts(req) : emplacement(req);
                } catch (Fault f) {
                    response = null;
                    code = f.code;
                    message = f.getMessage();
                }
                Map<String, Object> d = new LinkedHashMap<String, Object>();
                d.put("Response", response);
                d.put("ErrorCode", code);
                d.put("ErrorMessage", message);
                send(ex, 200, JSON, gson.toJson(Collections.singletonMap("d", d)).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, TEXT, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    /** An answer with an ErrorCode other than OK; the message is shown by the app. */
    private static class Fault extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;

        Fault(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /* ---------------------------------------------------------------- web service */

    private List<Map<String, Object>> satellites(JsonObject req) throws Fault {
        double lat = coordinate(req, "aLatitud", 90), lng = coordinate(req, "aLongitud", 180);
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Sat s : catalog) {
            if (new Look(lat, lng, s.longitude).el >= MIN_ELEVATION) {
                list.add(s.json());
            }
        }
        if (list.isEmpty()) {
            throw new Fault("EMPTY_LIST", "No satellite stands 5° above the horizon at this place.");
        }
        return list;
    }

    private Map<String, Object> emplacement(JsonObject req) throws Fault {
        double lat = coordinate(req, "aLatitud", 90), lng = coordinate(req, "aLongitud", 180);
        List<Sat> sats = new ArrayList<Sat>();
        for (String title : items(text(req, "aSatelliteList"))) {
            sats.add(find(title.trim()));
        }
        for (String entry : items(text(req, "aNewSatelliteList"))) {
            int bar = entry.lastIndexOf('|');
            double lon = bar < 0 ? Double.NaN : number(entry.substring(bar + 1));
            if (!(Math.abs(lon) <= 180)) {
                throw new Fault("WRONG_SATELLITE_COORDINATES", "Wrong longitude for the satellite " + entry);
            }
            sats.add(new Sat(CUSTOM_ID, entry.substring(0, bar).trim(), lon));
        }
        if (sats.isEmpty()) {
            throw new Fault("EMPTY_LIST", "No satellite chosen.");
        }
        Collections.sort(sats, Comparator.comparingDouble(s -> s.longitude));
        Sat point = sats.get((sats.size() - 1) / 2);
        Look p = new Look(lat, lng, point.longitude);
        List<Look> looks = new ArrayList<Look>();
        for (Sat s : sats) {
            Look l = new Look(lat, lng, s.longitude);
            if (Double.isNaN(l.az) || Double.isNaN(l.el) || Double.isNaN(l.pol)) {
                throw new Fault("WRONG_CALCULATED_VALUES", "No direction can be worked out for " + s.title);
            }
            looks.add(l);
        }

        // Roulis: the line through the westmost and eastmost satellites against the horizon, as one
        // faces them; positive when the right-hand end stands higher.
        double[] w = looks.get(0).from(p), e = looks.get(looks.size() - 1).from(p);
        double[] left = w[0] <= e[0] ? w : e, right = w[0] <= e[0] ? e : w;
        double roll = right[0] == left[0] ? 0 : Math.toDegrees(Math.atan2(right[1] - left[1], right[0] - left[0]));

        List<Map<String, Object>> lnbs = new ArrayList<Map<String, Object>>();
        List<String> far = new ArrayList<String>();
        for (int i = 0; i < sats.size(); i++) {
            Look l = looks.get(i);
            double[] o = l.from(p);
            boolean mini = (i > 0 && l.from(looks.get(i - 1))[2] < MINI_LNB_SPACING)
                    || (i + 1 < sats.size() && l.from(looks.get(i + 1))[2] < MINI_LNB_SPACING);
            if (o[2] > MAX_SPREAD) {
                far.add(sats.get(i).title);
            }
            // The LNB of a satellite to the right and above the pointing one sits to the left and below.
            Map<String, Object> sat = sats.get(i).json();
            sat.put("AngleAZ", num(l.az, 4));
            sat.put("PosX", num(Math.max(0, Math.min(1, 0.5 - o[0] / PICTURE_SPAN)), 4));
            sat.put("PosY", num(Math.max(0, Math.min(1, 0.5 + o[1] / PICTURE_SPAN)), 4));
            Map<String, Object> lnb = new LinkedHashMap<String, Object>();
            lnb.put("RefLNB", mini ? "LNB-MINI" : "LNB-STD");
            lnb.put("TypeLNB", mini ? 1 : 0);
            lnb.put("MiniLNB", mini);
            lnb.put("Satellites", Collections.singletonList(Collections.singletonMap("InnerSat", sat)));
            lnbs.add(lnb);
        }

        Map<String, Object> pointing = point.json();
        pointing.put("AngleAZ", num(p.az, 4));
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("SatPointage", pointing);
        out.put("Azimut", p.az);
        out.put("Elevation", p.el);
        out.put("Roulis", roll);
        out.put("polarization", p.pol);
        out.put("AlertMessageApp", far.isEmpty() ? "" : alert(text(req, "aLang"), point.title, far));
        out.put("Tetes", lnbs);
        return out;
    }

    private Sat find(String title) throws Fault {
        for (Sat s : catalog) {
            if (s.title.equalsIgnoreCase(title)) {
                return s;
            }
        }
        throw new Fault("INVALID_PARAMETERS", "Unknown satellite: " + title);
    }

    private static String alert(String lang, String point, List<String> far) {
        String names = String.join(", ", far);
        lang = lang.length() >= 2 ? lang.substring(0, 2).toLowerCase(Locale.ROOT) : "en";
        if (lang.equals("fr")) {
            return "Ces satellites sont à plus de 15° de " + point
                    + " et ne peuvent pas être reçus avec la même antenne : " + names + ".";
        } else if (lang.equals("de")) {
            return "Diese Satelliten liegen mehr als 15° von " + point
                    + " entfernt und lassen sich nicht mit derselben Antenne empfangen: " + names + ".";
        }
        return "These satellites are more than 15° away from " + point
                + " and cannot be received with the same dish: " + names + ".";
    }

    private List<Map<String, String>> adverts(JsonObject req) throws Fault {
        String type = text(req, "aDeviceType");
        File[] files = type.matches("[A-Za-z0-9_-]+") ? new File(dir, "ads/" + type).listFiles() : null;
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                String name = f.getName();
                int bar = name.lastIndexOf('_'), dot = name.lastIndexOf('.');
                if (f.isFile() && bar >= 0 && dot > bar + 1 && name.toLowerCase(Locale.ROOT).matches(".*\\.(png|jpg|gif)")) {
                    Map<String, String> image = new LinkedHashMap<String, String>();
                    image.put("Language", name.substring(bar + 1, dot));
                    image.put("ImagePath", "~/ads/" + type + "/" + name);
                    list.add(image);
                }
            }
        }
        if (list.isEmpty()) {
            throw new Fault("EMPTY_LIST", "No advertisement image for the device type " + type);
        }
        return list;
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        File f = new File(dir, path);
        if (parts.length == 3 && parts[1].matches("[A-Za-z0-9_-]+") && parts[2].matches("[A-Za-z0-9_-][A-Za-z0-9_.-]*")
                && f.isFile()) {
            String type = parts[2].endsWith(".png") ? "image/png" : parts[2].endsWith(".gif") ? "image/gif" : "image/jpeg";
            send(ex, 200, type, Files.readAllBytes(f.toPath()));
        } else {
            send(ex, 404, TEXT, ("No such file: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    /* ---------------------------------------------------------------- geonames */

    /** The ISO 3166 alpha-2 code of the country at lat/lng, or a geonames-like "ERR:" text. */
    private static String countryCode(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        double lat = number(params.get("lat")), lng = number(params.get("lng"));
        if (Double.isNaN(lat) || Double.isNaN(lng)) {
            return "ERR:14 invalid lat/lng";
        }
        String name = null;
        synchronized (Coordinates2Country.class) {
            if (onLand(lat, lng)) {
                name = Coordinates2Country.country(lat, lng);
            }
        }
        String code = name == null ? null : COUNTRY_ALIASES.get(name);
        for (Object[] m : MIXUPS) {
            if (m[0].equals(name) && lng >= (Double) m[2] && lat >= (Double) m[3] && lng <= (Double) m[4] && lat <= (Double) m[5]) {
                code = (String) m[1];
            }
        }
        for (String iso : Locale.getISOCountries()) {
            if (code == null && name != null && name.equalsIgnoreCase(new Locale("", iso).getDisplayCountry(Locale.ENGLISH))) {
                code = iso;
                break;
            }
        }
        return code == null ? "ERR:15 no country code found" : code;
    }

    /**
     * Whether coordinates2country's own map (its pixel formula) has a country within two pixels
     * (about 30 km) of the point: beyond that the library answers the nearest country however far.
     */
    private static boolean onLand(double lat, double lng) {
        try {
            if (countryMap == null) {
                countryMap = ImageIO.read(Coordinates2Country.class.getResourceAsStream("/countries-8bitgray.png"));
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        Coordinates2Country.class.getResourceAsStream("/countries.csv"), StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) {
                    countryShades.add(Integer.valueOf(line.split(",")[0]));
                }
                in.close();
            }
        } catch (IOException e) {
            return true;
        }
        int w = countryMap.getWidth(), x = (w + (int) (939 + lng * w / 360)) % w, y = (int) (555 - lat * 949 / (83.64 + 58.55));
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                if (y + dy >= 0 && y + dy < countryMap.getHeight()
                        && countryShades.contains(countryMap.getRaster().getSample((x + dx + w) % w, y + dy, 0))) {
                    return true;
                }
            }
        }
        return false;
    }

    /* ---------------------------------------------------------------- helpers */

    /** A satellite of the catalog or of the request. */
    private static final class Sat {
        final int id;
        final String title;
        final double longitude;

        Sat(int id, String title, double longitude) {
            this.id = id;
            this.title = title;
            this.longitude = longitude;
        }

        Map<String, Object> json() {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("Id", id);
            m.put("Title", title);
            m.put("Longitude", longitude);
            String degrees = num(Math.abs(longitude), 2);
            m.put("LongitudeDesc", degrees + (degrees.contains(".") ? "" : ".0") + "°" + (longitude < 0 ? "W" : "E"));
            return m;
        }
    }

    /** Where a satellite appears from a site: azimuth, elevation, polarization in degrees. */
    private static final class Look {
        final double az, el, pol;

        Look(double lat, double lng, double satLongitude) {
            // The formulas of CahorsEmplacementCalc.calcEmplacementDataForMode.
            double lt = Math.toRadians(lat), d = Math.toRadians(lng - satLongitude);
            el = Math.toDegrees(Math.atan((R * Math.cos(lt) * Math.cos(d) - 1)
                    / (R * Math.sqrt(1 - Math.pow(Math.cos(lt), 2) * Math.pow(Math.cos(d), 2)))));
            az = (lt < 0 ? 0 : 180) + Math.toDegrees(Math.atan(Math.tan(d) / Math.sin(lt)));
            pol = Math.toDegrees(Math.atan(Math.sin(d) / Math.tan(lt)));
        }

        /**
         * Where this stands from p as one faces p: degrees to the right (azimuth difference times the
         * cosine of p's elevation) and above (elevation difference), and the angle between the two.
         */
        double[] from(Look p) {
            double da = Math.toRadians(az - p.az), e = Math.toRadians(el), pe = Math.toRadians(p.el);
            double cos = Math.sin(e) * Math.sin(pe) + Math.cos(e) * Math.cos(pe) * Math.cos(da);
            return new double[]{Math.toDegrees(Math.atan2(Math.sin(da), Math.cos(da))) * Math.cos(pe), el - p.el,
                    Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos))))};
        }
    }

    private static List<Sat> readCatalog(File csv) throws IOException {
        List<Sat> list = new ArrayList<Sat>();
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            int comma = line.lastIndexOf(',');
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            double lon = comma < 0 ? Double.NaN : number(line.substring(comma + 1));
            if (!(Math.abs(lon) <= 180)) {
                throw new IOException(csv + ": no title,longitude line: " + line);
            }
            list.add(new Sat(list.size() + 1, line.substring(0, comma).trim(), lon));
        }
        Collections.sort(list, Comparator.comparingDouble(s -> s.longitude));
        return list;
    }

    private static JsonObject parse(InputStream in) throws IOException, Fault {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        try {
            return JsonParser.parseString(new String(body.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fault("INVALID_PARAMETERS", "The request is no JSON object.");
        }
    }

    /** The field as text, "" when absent or null. */
    private static String text(JsonObject req, String key) {
        JsonElement e = req.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static double coordinate(JsonObject req, String key, double limit) throws Fault {
        double v = number(text(req, key));
        if (Double.isNaN(v)) {
            throw new Fault("INVALID_PARAMETERS", key + " is no number: " + text(req, key));
        } else if (Math.abs(v) > limit) {
            throw new Fault("WRONG_COORDINATES", key + " out of range: " + text(req, key));
        }
        return v;
    }

    /** The number in s, NaN when there is none. */
    private static double number(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    /** The non-empty parts of a '*'-joined list. */
    private static List<String> items(String joined) {
        List<String> list = new ArrayList<String>();
        for (String item : joined.split("\\*")) {
            if (!item.trim().isEmpty()) {
                list.add(item);
            }
        }
        return list;
    }

    /** v as plain decimal text with at most the given decimals, e.g. "0.5". */
    private static String num(double v, int decimals) {
        return BigDecimal.valueOf(v).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
