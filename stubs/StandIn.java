/*
 * Stand-in for the outside servers the app calls, for tests and the start command on a machine
 * without them. One HTTPS server on 127.0.0.1:443 answers, by Host, for:
 *   overpass-api.de, overpass.kumi.systems, overpass.private.coffee  (mosque search, places.txt)
 *   api.quran.com                                                   (tafsir texts, tafsir.txt)
 *   the recitation servers and everyayah.com                         (audio files, audio.txt, tone.mp3)
 *   stream.radiojar.com, n0e.radiojar.com                            (radio: redirect, live stream)
 *   app-download.example                                             (update manifest, releases.txt)
 *   api.aladhan.com                                                  (prayer times it computes)
 * At start it writes into target/standin/ a self-signed certificate for all those hosts
 * (server.p12), a trust store holding it (trust.p12, password "standin") and a hosts file mapping
 * each host to 127.0.0.1; the test JVM reads the last two (pom.xml, surefire argLine).
 * Run from the project root: java stubs/StandIn.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {
    static final Path DIR = Path.of("target", "standin");
    static final String PASS = "standin";
    static final String[] OVERPASS = {"overpass-api.de", "overpass.kumi.systems", "overpass.private.coffee"};
    static final String[] RADIO = {"stream.radiojar.com", "n0e.radiojar.com"};
    static final String STATION = "/8s5u5tpdtwzuv";
    /** aladhan method number -> {Fajr angle, Isha angle, or minutes after Maghrib when the angle is 0}. */
    static final Map<Integer, double[]> METHODS = Map.of(1, new double[]{18, 18, 0}, 2, new double[]{15, 15, 0},
            3, new double[]{18, 17, 0}, 4, new double[]{18.5, 0, 90}, 5, new double[]{19.5, 17.5, 0},
            8, new double[]{19.5, 0, 90}, 13, new double[]{18, 17, 0});

    static byte[] tone;
    /** Server address as the app builds it (up to the file name) -> the surahs it holds. */
    static final Map<String, boolean[]> audio = new LinkedHashMap<>();
    static int live = 0;

    public static void main(String[] args) throws Exception {
        tone = Files.readAllBytes(Path.of("stubs", "tone.mp3"));
        for (String[] l : rows("audio.txt", 2)) {
            boolean[] has = new boolean[115];
            for (String part : l[1].split(",")) {
                String[] r = part.split("-");
                for (int n = Integer.parseInt(r[0]); n <= Integer.parseInt(r[r.length - 1]); n++) has[n] = true;
            }
            audio.put(l[0], has);
        }
        List<String> hosts = new ArrayList<>(List.of(OVERPASS));
        hosts.addAll(List.of(RADIO));
        hosts.addAll(List.of("api.quran.com", "app-download.example", "api.aladhan.com"));
        for (String a : audio.keySet()) { String h = a.split("/")[2]; if (!hosts.contains(h)) hosts.add(h); }

        Files.createDirectories(DIR);
        for (String f : new String[]{"server.p12", "trust.p12", "cert.der", "hosts"}) Files.deleteIfExists(DIR.resolve(f));
        StringBuilder san = new StringBuilder();
        for (String h : hosts) san.append(san.length() == 0 ? "SAN=dns:" : ",dns:").append(h);
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=stand-in", "-ext", san.toString(), "-keystore", DIR.resolve("server.p12").toString());
        keytool("-exportcert", "-alias", "standin", "-keystore", DIR.resolve("server.p12").toString(),
                "-file", DIR.resolve("cert.der").toString());
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", DIR.resolve("cert.der").toString(),
                "-keystore", DIR.resolve("trust.p12").toString());

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(DIR.resolve("server.p12").toFile())) { ks.load(in, PASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StandIn::handle);
        // A live radio stream holds its thread for as long as the client listens.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        StringBuilder hf = new StringBuilder("127.0.0.1 localhost\n");
        for (String h : hosts) hf.append("127.0.0.1 ").append(h).append('\n');
        Files.writeString(DIR.resolve("hosts"), hf);
        System.out.println("stand-in listening on 127.0.0.1:443 for " + String.join(" ", hosts));
    }

    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        cmd.addAll(List.of("-storepass", PASS, "-storetype", "PKCS12"));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + cmd);
    }

    /** The lines of a data file in stubs/, without blanks and # comments, split into n fields. */
    static List<String[]> rows(String file, int n) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String l : Files.readAllLines(Path.of("stubs", file))) if (!l.isBlank() && !l.startsWith("#")) out.add(l.trim().split("\\s+", n));
        return out;
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            if (List.of(OVERPASS).contains(host) && path.equals("/api/interpreter")) overpass(ex);
            else if (host.equals("api.quran.com")) tafsir(ex, path);
            else if (List.of(RADIO).contains(host)) radio(ex, host, path);
            else if (host.equals("app-download.example") && path.equals("/version.json")) release(ex);
            else if (host.equals("api.aladhan.com")) calendar(ex, path);
            else recitation(ex, "https://" + host + path);
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    static void json(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static String q(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    static Map<String, String> form(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) out.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** Overpass: the places of places.txt within R metres of the first (around:R,lat,lng) of the query. */
    static void overpass(HttpExchange ex) throws IOException {
        String data = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("data");
        // Only the first around filter of the query is read; the rest of the Overpass QL is
        // ignored and every match gets the same amenity and religion tags, whereas the Overpass
        // API evaluates the whole query. The data field is taken from the POST body only, while
        // Overpass also accepts it as a GET parameter.
        Matcher m = Pattern.compile("\\(around:([\\d.]+),(-?[\\d.]+),(-?[\\d.]+)\\)").matcher(data == null ? "" : data);
        if (!m.find()) { json(ex, 400, "{\"remark\":\"no around filter\"}"); return; }
        double r = Double.parseDouble(m.group(1)), lat = Double.parseDouble(m.group(2)), lng = Double.parseDouble(m.group(3));
        StringBuilder els = new StringBuilder();
        for (String[] p : rows("places.txt", 4)) {
            double plat = Double.parseDouble(p[1]), plng = Double.parseDouble(p[2]);
            if (metres(lat, lng, plat, plng) > r) continue;
            String at = "\"lat\":" + plat + ",\"lon\":" + plng;
            els.append(els.length() == 0 ? "" : ",").append("{\"type\":").append(q(p[0]))
                    .append(p[0].equals("way") ? ",\"center\":{" + at + "}" : "," + at)
                    .append(",\"tags\":{\"amenity\":\"place_of_worship\",\"religion\":\"muslim\",\"name\":").append(q(p[3])).append("}}");
        }
        json(ex, 200, "{\"version\":0.6,\"elements\":[" + els + "]}");
    }

    static double metres(double aLat, double aLng, double bLat, double bLng) {
        double dLat = Math.toRadians(bLat - aLat), dLng = Math.toRadians(bLng - aLng);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(aLat)) * Math.cos(Math.toRadians(bLat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** quran.com: /api/v4/tafsirs/{id}/by_ayah/{s}:{a} from tafsir.txt, 404 when it has no text for them. */
    static void tafsir(HttpExchange ex, String path) throws IOException {
        Matcher m = Pattern.compile("/api/v4/tafsirs/(\\d+)/by_ayah/(\\d+:\\d+)").matcher(path);
        if (m.matches()) for (String[] t : rows("tafsir.txt", 3))
            if (t[0].equals(m.group(1)) && t[1].equals(m.group(2))) {
                json(ex, 200, "{\"tafsir\":{\"resource_id\":" + t[0] + ",\"verse_key\":" + q(t[1]) + ",\"text\":" + q("<p>" + t[2] + "</p>") + "}}");
                return;
            }
        json(ex, 404, "{\"status\":404,\"error\":\"Not Found\"}");
    }

    /** The newest release of releases.txt (highest code). */
    static void release(HttpExchange ex) throws IOException {
        String[] best = null;
        for (String[] r : rows("releases.txt", 4)) if (best == null || Integer.parseInt(r[0]) > Integer.parseInt(best[0])) best = r;
        json(ex, 200, "{\"code\":" + best[0] + ",\"name\":" + q(best[1]) + ",\"url\":" + q(best[2]) + ",\"notes\":" + q(best[3]) + "}");
    }

    /** Surah files NNN.mp3 (N.mp3 on islamic.network) and everyayah SSSAAA.mp3 of audio.txt, with Range. */
    static void recitation(HttpExchange ex, String url) throws IOException {
        for (Map.Entry<String, boolean[]> e : audio.entrySet()) {
            if (!url.startsWith(e.getKey())) continue;
            boolean every = e.getKey().contains("everyayah.com");
            Matcher m = Pattern.compile(every ? "(\\d{3})(\\d{3})\\.mp3" : e.getKey().contains("islamic.network")
                    ? "([1-9]\\d{0,2})\\.mp3" : "(\\d{3})\\.mp3").matcher(url.substring(e.getKey().length()));
            int n = m.matches() && (!every || Integer.parseInt(m.group(2)) > 0) ? Integer.parseInt(m.group(1)) : 0;
            if (n < 1 || n > 114 || !e.getValue()[n]) break;
            // Every file found is answered with the same tone bytes, whatever surah or ayah was
            // asked for.
            ranged(ex);
            return;
        }
        send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
    }

    static void ranged(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
        if (!m.matches()) { send(ex, 200, "audio/mpeg", tone); return; }
        int from = Integer.parseInt(m.group(1));
        int to = m.group(2).isEmpty() ? tone.length - 1 : Math.min(tone.length - 1, Integer.parseInt(m.group(2)));
        if (from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + tone.length);
            send(ex, 416, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + tone.length);
        send(ex, 206, "audio/mpeg", java.util.Arrays.copyOfRange(tone, from, to + 1));
    }

    /** Radio: the station address redirects to a fresh live path, which streams the tone until the client leaves. */
    static void radio(HttpExchange ex, String host, String path) throws IOException {
        if (path.equals(STATION)) {
            ex.getResponseHeaders().set("Location", "https://" + host + "/live" + STATION + "?session=" + (++live));
            send(ex, 302, "text/plain", new byte[0]);
        } else if (path.equals("/live" + STATION)) {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.getResponseHeaders().set("icy-name", "stand-in radio");
            if (ex.getRequestMethod().equals("HEAD")) { ex.sendResponseHeaders(200, -1); return; }
            ex.sendResponseHeaders(200, 0);
            try (OutputStream os = ex.getResponseBody()) {
                // The live stream repeats the same tone once a second instead of carrying a
                // broadcast.
                while (true) { os.write(tone); os.flush(); Thread.sleep(1000); }
            } catch (IOException | InterruptedException gone) { /* the listener left */ }
        } else send(ex, 404, "text/plain", "no such stream".getBytes(StandardCharsets.UTF_8));
    }

    /** aladhan: /v1/calendar/{y}/{m} with the day's times computed for latitude, longitude, method, timezonestring. */
    static void calendar(HttpExchange ex, String path) throws IOException {
        Matcher m = Pattern.compile("/v1/calendar/(\\d{4})/(\\d{1,2})").matcher(path);
        Map<String, String> p = form(ex.getRequestURI().getRawQuery());
        // The school parameter, which aladhan uses to choose the Hanafi Asr, is never read here;
        // Asr is always computed at a shadow of one length.
        double[] method = METHODS.get(Integer.valueOf(p.getOrDefault("method", "3")));
        if (!m.matches() || method == null || !p.containsKey("latitude") || !p.containsKey("longitude")) {
            json(ex, 400, "{\"code\":400,\"status\":\"BAD_REQUEST\",\"data\":\"latitude, longitude and a known method are needed\"}");
            return;
        }
        double lat = Double.parseDouble(p.get("latitude")), lng = Double.parseDouble(p.get("longitude"));
        ZoneId zone = ZoneId.of(p.getOrDefault("timezonestring", "UTC"));
        LocalDate day = LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), 1);
        StringBuilder data = new StringBuilder();
        for (int month = day.getMonthValue(); day.getMonthValue() == month; day = day.plusDays(1)) {
            double[] t = times(day, lat, lng, method);
            // Only these seven timings and the Gregorian date are returned, where aladhan also
            // gives Imsak, Midnight and the Hijri date.
            String[] names = {"Fajr", "Sunrise", "Dhuhr", "Asr", "Sunset", "Maghrib", "Isha"};
            StringBuilder tj = new StringBuilder();
            for (int i = 0; i < names.length; i++) {
                if (Double.isNaN(t[i])) continue;
                ZonedDateTime at = day.atStartOfDay(ZoneId.of("UTC")).plusSeconds(Math.round(t[i]) * 60).withZoneSameInstant(zone);
                tj.append(tj.length() == 0 ? "" : ",").append(q(names[i])).append(':')
                        .append(q(at.format(DateTimeFormatter.ofPattern("HH:mm (z)"))));
            }
            data.append(data.length() == 0 ? "" : ",").append("{\"timings\":{").append(tj).append("},\"date\":{\"gregorian\":{\"date\":")
                    .append(q(day.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")))).append("}}}");
        }
        json(ex, 200, "{\"code\":200,\"status\":\"OK\",\"data\":[" + data + "]}");
    }

    /**
     * Fajr, Sunrise, Dhuhr, Asr, Sunset, Maghrib, Isha in UTC minutes of the day: the sun's declination and
     * the equation of time from the NOAA fractional-year series, the hour angle of each altitude, Asr at a
     * shadow of one length, and for high latitudes the angle-based rule (Fajr no earlier than sunrise less
     * angle/60 of the night, Isha likewise after sunset). NaN where the sun neither rises nor sets.
     */
    static double[] times(LocalDate day, double lat, double lng, double[] method) {
        double g = 2 * Math.PI / 365 * (day.getDayOfYear() - 1);
        double eq = 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g) - 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
        double dec = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g) - 0.006758 * Math.cos(2 * g)
                + 0.000907 * Math.sin(2 * g) - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
        double noon = 720 - 4 * lng - eq, phi = Math.toRadians(lat);
        double asrAlt = Math.toDegrees(Math.atan(1 / (1 + Math.tan(Math.abs(phi - dec)))));
        double rise = noon - span(-0.833, phi, dec), set = noon + span(-0.833, phi, dec);
        double night = 1440 - (set - rise);
        double fajr = noon - span(-method[0], phi, dec);
        if (Double.isNaN(fajr) || rise - fajr > method[0] / 60 * night) fajr = rise - method[0] / 60 * night;
        double isha = method[1] == 0 ? set + method[2] : noon + span(-method[1], phi, dec);
        if (method[1] != 0 && (Double.isNaN(isha) || isha - set > method[1] / 60 * night)) isha = set + method[1] / 60 * night;
        return new double[]{fajr, rise, noon, noon + span(asrAlt, phi, dec), set, set, isha};
    }

    /** Minutes between noon and the sun at this altitude (degrees), NaN when it never gets there. */
    static double span(double alt, double phi, double dec) {
        double c = (Math.sin(Math.toRadians(alt)) - Math.sin(phi) * Math.sin(dec)) / (Math.cos(phi) * Math.cos(dec));
        return c < -1 || c > 1 ? Double.NaN : 4 * Math.toDegrees(Math.acos(c));
    }
}
