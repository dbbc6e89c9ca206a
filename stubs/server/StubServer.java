/*
 * Stand-in for the app's three hosts, which can't be had here: https://tips.example/app/ (XML feeds),
 * https://football-tips.example/pronostics-foot/ (friends, followers, chat topics) and
 * https://app.example/pronostics-foot/ (salt.php, auth.php, post.php, friends). A plain JDK HTTP server
 * bound to 127.0.0.1 that answers under /<host>/<path>, e.g. /tips.example/app/matchs.xml, which is where
 * the app's SourceRegistry.resolve sends it when run with -Dpronostics.server=http://127.0.0.1:8123 .
 * Its data are the XML files of stubs/server/data (read at start, never written): dates there may be
 * "now+26h"/"now-3h", served as UTC "yyyy-MM-dd HH:mm:ss" relative to the current hour. State changes
 * (accounts, bets, follows, chat, profile) live in memory. Every served resource carries a
 * Last-Modified that changes when its data change.
 * Start: java stubs/server/StubServer.java [port, default 8123] [data dir, default stubs/server/data]
 * In tests: StubServer s = StubServer.start(0, Paths.get("stubs/server/data")); s.getPort(); s.stop();
 * auth.php/post.php answer {"tId","action","result","status","error","message","data","user"};
 * the session is a PHPSESSID cookie set by a successful auth.php.
 * error codes (-1 = none): 1 wrong login or password (result "needed", status "KO": the app then marks
 * the login fields, shows "lost password" and forgets the saved login), 2 not logged in (result
 * "needed"), 3 refused request, 5 provider login not served here, 996 bad pseudo, 997 bad e-mail,
 * 998 e-mail taken, 999 pseudo taken.
 * A bankroll change queues the FCM message the real server sends to the user's device (the token of its last
 * auth.php tk); GET /fcm/outbox plays Firebase's delivery for the tests: it returns them, one JSON object a line, and empties the queue.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StubServer {
    private static final List<String> HOSTS = Arrays.asList("tips.example", "football-tips.example", "app.example");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);
    private static final Pattern RELATIVE = Pattern.compile("\"now([+-]\\d+)h\"");
    private static final String COOKIE = "PHPSESSID";

    private final HttpServer http;
    private final Map<String, Document> docs = new HashMap<>();
    private final String cgu;
    private final Map<String, String> pages = new HashMap<>(); // pages/<name>.html, the conf's source pages
    private final long started = Instant.now().getEpochSecond();
    private final Map<String, long[]> stamps = new HashMap<>(); // resource -> {content hash, Last-Modified}
    private final Map<String, String> sessions = new HashMap<>(); // cookie value -> user id
    private final Set<String> salts = new HashSet<>();
    private final Map<String, String> tokens = new HashMap<>(); // user id -> FCM token of its last auth.php
    private final List<String> outbox = new ArrayList<>(); // FCM messages not yet fetched from /fcm/outbox
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8123, data);
        System.out.println("Stub server on http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort() + " with data " + data.toAbsolutePath());
    }

    /** Port 0 takes a free port (see getPort). The data files are only read. */
    public static StubServer start(int port, Path dataDir) throws IOException {
        return new StubServer(port, dataDir);
    }

    private StubServer(int port, Path dataDir) throws IOException {
        try {
            for (String name : new String[]{"conf", "pronos", "matchs", "competitions", "users", "chat"}) {
                docs.put(name, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataDir.resolve(name + ".xml").toFile()));
            }
        } catch (Exception e) {
            throw new IOException("bad data file in " + dataDir, e);
        }
        cgu = new String(Files.readAllBytes(dataDir.resolve("cgu.txt")), StandardCharsets.UTF_8);
        try (java.util.stream.Stream<Path> files = Files.list(dataDir.resolve("pages"))) {
            for (Path page : (Iterable<Path>) files::iterator) {
                pages.put("pages/" + page.getFileName(), new String(Files.readAllBytes(page), StandardCharsets.UTF_8));
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            if (ex.getRequestURI().getRawPath().equals("/fcm/outbox")) {
                String lines = outbox.stream().map(m -> m + "\n").collect(Collectors.joining());
                outbox.clear();
                send(ex, 200, "text/plain; charset=utf-8", lines.getBytes(StandardCharsets.UTF_8));
                return;
            }
            String[] parts = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/").split("/", 3);
            if (parts.length < 3 || !HOSTS.contains(parts[1])) {
                send(ex, 404, "text/plain", "unknown host\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String path = parts[2].replaceFirst("^(app|pronostics-foot)/", "");
            Map<String, String> query = params(ex.getRequestURI().getRawQuery(), false);
            if (path.equals("auth.php") || path.equals("post.php")) {
                Map<String, String> body = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), true);
                String json = path.equals("auth.php") ? auth(query, ex) : post(query.get("tId"), body, session(ex));
                send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("salt.php")) {
                String salt = hex(randomBytes(8));
                salts.add(salt);
                send(ex, 200, "text/plain; charset=utf-8", salt.getBytes(StandardCharsets.UTF_8));
            } else {
                String content = resource(URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8), query);
                if (content == null) {
                    send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                ex.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochSecond(lastModified(path, content))));
                byte[] bytes = withDates(content).getBytes(StandardCharsets.UTF_8);
                if (path.endsWith(".gz")) {
                    ByteArrayOutputStream gz = new ByteArrayOutputStream();
                    try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
                        out.write(bytes);
                    }
                    bytes = gz.toByteArray();
                }
                send(ex, 200, path.endsWith(".gz") ? "application/gzip" : path.endsWith(".html") ? "text/html; charset=utf-8" : content.startsWith("<") ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8", bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", (e + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        }
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) {
                out.write(body);
            }
        }
    }

    /** A resource's Last-Modified moves on (at least one second) each time its content differs from the last one served. */
    private long lastModified(String path, String content) {
        long[] stamp = stamps.get(path);
        long hash = content.hashCode() & 0xffffffffL;
        if (stamp == null) {
            stamps.put(path, stamp = new long[]{hash, started});
        } else if (stamp[0] != hash) {
            stamp[0] = hash;
            stamp[1] = Math.max(Instant.now().getEpochSecond(), stamp[1] + 1);
        }
        return stamp[1];
    }

    // ---- GET resources (content before the relative dates are filled in) ----

    private String resource(String path, Map<String, String> query) throws Exception {
        Matcher m;
        if (path.matches("(conf|pronos|matchs|competitions)\\.xml")) {
            return xml(docs.get(path.replace(".xml", "")).getDocumentElement());
        } else if (path.equals("cgu.txt")) {
            return cgu;
        } else if (path.matches("pages/[a-z0-9_-]+\\.html")) {
            return pages.get(path);
        } else if (path.equals("pages/reset_passwd.php")) {
            Element user = user(query.get("v"));
            if (user == null) {
                return "Aucun compte " + query.get("v") + ".\n";
            }
            System.out.println("mail to " + user.getAttribute("email") + ": " + resetPassword(user));
            return "Un nouveau mot de passe a été envoyé à l'adresse e-mail du compte " + user.getAttribute("login") + ".\n";
        } else if ((m = Pattern.compile("cache/matchs/(\\d+)").matcher(path)).matches()) {
            Element match = match(Integer.parseInt(m.group(1)));
            return match == null ? null : xml(match);
        } else if ((m = Pattern.compile("cache/(matchs|users)/(\\d+)\\.associated").matcher(path)).matches()) {
            Element topic = topic(m.group(1).equals("matchs") ? "MATCH" : "USER", m.group(2), false);
            return topic == null ? "0,0" : topic.getAttribute("id") + "," + topic.getElementsByTagName("msg").getLength();
        } else if ((m = Pattern.compile("cache/users/rbp(_month)?\\.gz").matcher(path)).matches()) {
            return ranking(m.group(1) != null);
        } else if ((m = Pattern.compile("cache/users/([^/]+)/(ps\\.xml|profil\\.xml|friends|followers)").matcher(path)).matches()) {
            Element user = user(m.group(1));
            if (user == null) {
                return null;
            } else if (m.group(2).equals("ps.xml")) {
                StringBuilder sb = new StringBuilder("<ps>");
                for (Element pr : children(user, "pr")) {
                    sb.append(open("pr", "id", pr.getAttribute("id"), "v", pr.getAttribute("v"), "g", pr.getAttribute("g")));
                    for (Element p : children(pr, "p")) {
                        sb.append(tag("p", "id", p.getAttribute("id"), "m", p.getAttribute("m"), "p", p.getAttribute("p"), "i", p.getAttribute("i"), "c", p.getAttribute("c")));
                    }
                    sb.append("</pr>");
                }
                return sb.append("</ps>").toString();
            } else if (m.group(2).equals("profil.xml")) {
                return "<profil>" + tag("u", "id", user.getAttribute("id"), "privMode", user.getAttribute("privMode"), "dn", user.getAttribute("dn"),
                        "pUrl", user.getAttribute("pUrl"), "betMode", user.getAttribute("betMode"), "d", user.getAttribute("d"), "gr", user.getAttribute("gr"),
                        "nbg", user.getAttribute("nbg"), "nbp", String.valueOf(children(user, "pr").size()), "nbfr", String.valueOf(friends(user).size()),
                        "nbfo", String.valueOf(followers(user).size()), "nba", user.getAttribute("nba"), "bk", user.getAttribute("bk"),
                        "rk", String.valueOf(ranked(false).indexOf(user) + 1)) + "</profil>";
            } else {
                List<String> list = m.group(2).equals("friends") ? friends(user) : followers(user);
                return String.join(",", list);
            }
        } else if ((m = Pattern.compile("cache/recommended/(\\d+)").matcher(path)).matches()) {
            return recommended(m.group(1));
        } else if ((m = Pattern.compile("cache/chat/(\\d+)").matcher(path)).matches()) {
            StringBuilder sb = new StringBuilder("<chat>");
            for (Element topic : elements(docs.get("chat"), "topic")) {
                if (topic.getAttribute("id").equals(m.group(1))) {
                    for (Element msg : children(topic, "msg")) {
                        sb.append(tag("msg", "dn", msg.getAttribute("dn"), "p", msg.getAttribute("p"), "d", msg.getAttribute("d"), "c", msg.getAttribute("c")));
                    }
                }
            }
            return sb.append("</chat>").toString();
        }
        return null;
    }

    /** Rankings by bankroll, or for the month by what the bankroll gained since the month began (bkm). No whitespace between entries. */
    private String ranking(boolean month) {
        StringBuilder sb = new StringBuilder("<by_bank>");
        List<Element> users = ranked(month);
        for (int r = 0; r < users.size(); r++) {
            Element u = users.get(r);
            sb.append(tag("u", "r", String.valueOf(r + 1), "privMode", u.getAttribute("privMode"), "n", u.getAttribute("dn"), "l", u.getAttribute("pUrl"),
                    "p", u.getAttribute("path"), "d", u.getAttribute("d"), "nbp", String.valueOf(children(u, "pr").size()), "nbg", u.getAttribute("nbg"),
                    "nba", u.getAttribute("nba"), "b", month ? money(gain(u)) : u.getAttribute("bk"), "gr", u.getAttribute("gr")));
        }
        return sb.append("</by_bank>").toString();
    }

    private List<Element> ranked(boolean month) {
        return elements(docs.get("users"), "u").stream()
                .sorted(Comparator.comparingDouble((Element u) -> month ? gain(u) : num(u, "bk")).reversed()).collect(Collectors.toList());
    }

    private double gain(Element u) {
        return num(u, "bk") - num(u, "bkm");
    }

    /** The players' bets on one match, by FDJ index then pick; f is the pick's share (in %) of the bets at that index. A line break between the players' entries, as in a formatted feed. */
    private String recommended(String matchId) {
        Map<String, Map<String, List<String>>> byIndex = new TreeMap<>();
        List<Element> rank = ranked(false);
        for (Element u : rank) {
            for (Element pr : children(u, "pr")) {
                for (Element p : children(pr, "p")) {
                    if (p.getAttribute("m").equals(matchId)) {
                        byIndex.computeIfAbsent(p.getAttribute("i"), k -> new TreeMap<>()).computeIfAbsent(p.getAttribute("p"), k -> new ArrayList<>())
                                .add(tag("u", "i", pr.getAttribute("id"), "privMode", u.getAttribute("privMode"), "r", String.valueOf(rank.indexOf(u) + 1),
                                        "dn", u.getAttribute("dn"), "l", u.getAttribute("pUrl"), "p", u.getAttribute("path"), "d", u.getAttribute("d"),
                                        "nbp", String.valueOf(children(u, "pr").size()), "nbg", u.getAttribute("nbg"), "nba", u.getAttribute("nba"),
                                        "bk", u.getAttribute("bk"), "gr", u.getAttribute("gr")));
                    }
                }
            }
        }
        StringBuilder sb = new StringBuilder("<recommended>");
        byIndex.forEach((index, picks) -> {
            int total = picks.values().stream().mapToInt(List::size).sum();
            sb.append(open("idx", "i", index));
            picks.forEach((pick, users) -> sb.append(open("p", "t", pick, "f", money(100.0 * users.size() / total))).append(String.join("\n", users)).append("</p>"));
            sb.append("</idx>");
        });
        return sb.append("</recommended>").toString();
    }

    // ---- auth.php ----

    private String auth(Map<String, String> q, HttpExchange ex) throws Exception {
        String tId = q.get("tId");
        if (!"z".equals(q.get("p"))) {
            return answer("auth", tId, 5, "La connexion par ce fournisseur n'est pas disponible sur ce serveur.", null, null);
        }
        String login = q.getOrDefault("u", "");
        String password = password(q.get("pw"));
        Element user;
        if ("1".equals(q.get("n"))) {
            String email = q.getOrDefault("m", "");
            if (!login.matches("[A-Za-z][A-Za-z0-9]{2,19}")) {
                return answer("auth", tId, 996, "Le pseudo doit faire de 3 à 20 lettres ou chiffres et commencer par une lettre.", null, null);
            } else if (user(login) != null) {
                return answer("auth", tId, 999, "Ce login est déjà utilisé !", null, null);
            } else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return answer("auth", tId, 997, "L'adresse e-mail " + email + " n'est pas valide.", null, null);
            } else if (byEmail(email) != null) {
                return answer("auth", tId, 998, "Cette adresse e-mail est déjà utilisée !", null, null);
            } else if (password == null || password.isEmpty()) {
                return answer("auth", tId, 1, "Mot de passe illisible, veuillez recommencer.", null, null);
            }
            Document doc = docs.get("users");
            user = doc.createElement("u");
            int id = elements(doc, "u").stream().mapToInt(u -> (int) num(u, "id")).max().orElse(0) + 1;
            for (String[] kv : new String[][]{{"id", String.valueOf(id)}, {"path", login}, {"login", login}, {"email", email}, {"pw", password},
                    {"dn", login}, {"pUrl", ""}, {"d", ""}, {"privMode", "0"}, {"betMode", "classic"}, {"bk", "1000.00"}, {"bkm", "1000.00"},
                    {"nbg", "0"}, {"nba", "0"}, {"gr", "0"}, {"validated", "0"}, {"friends", ""}}) {
                user.setAttribute(kv[0], kv[1]);
            }
            doc.getDocumentElement().appendChild(user);
        } else {
            user = user(login) != null ? user(login) : byEmail(login);
            if (user == null || password == null || !password.equals(user.getAttribute("pw"))) {
                return json(map("tId", tId, "action", "auth", "result", "needed", "status", "KO", "error", 1, "message", "Identifiant ou mot de passe incorrect."));
            }
        }
        String session = hex(randomBytes(16));
        sessions.put(session, user.getAttribute("id"));
        tokens.put(user.getAttribute("id"), q.getOrDefault("tk", "none"));
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/; HttpOnly");
        return answer("auth", tId, 0, "1".equals(q.get("n")) ? "Bienvenue " + login + " ! Votre compte est créé." : "", null, user);
    }

    /** pw = hex(AES/ECB/PKCS5Padding, key "YOUR_AES_KEY_16B", of "s:<salt>/<base64 of the password>"), with a salt this server gave and not yet used. */
    private String password(String pw) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] bytes = new byte[pw.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(pw.substring(2 * i, 2 * i + 2), 16);
            }
            String plain = new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
            int slash = plain.indexOf('/');
            if (!plain.startsWith("s:") || slash < 0 || !salts.remove(plain.substring(2, slash))) {
                return null;
            }
            return new String(Base64.getMimeDecoder().decode(plain.substring(slash + 1).trim()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- post.php ----

    private String post(String tId, Map<String, String> p, Element me) throws Exception {
        String action = p.getOrDefault("action", "");
        if (me == null) {
            return json(map("tId", tId, "action", "auth", "result", "needed", "status", "error", "error", 2,
                    "message", "Votre session a expiré, veuillez vous reconnecter.", "data", new ArrayList<>()));
        }
        switch (action) {
            case "new_user_pari":
                return newBet(tId, p, me);
            case "user_friend": {
                Element friend = user(p.get("user_friend[dataPath]"));
                List<String> friends = friends(me);
                if (friend == null || friend == me) {
                    return answer("post", tId, 3, "Ce joueur n'existe pas.", null);
                }
                String path = friend.getAttribute("path");
                if ("del".equals(p.get("user_friend[mode]"))) {
                    friends.remove(path);
                } else if (!friends.contains(path)) {
                    friends.add(path);
                }
                me.setAttribute("friends", String.join(",", friends));
                return answer("post", tId, 0, (friends.contains(path) ? "Vous suivez " : "Vous ne suivez plus ") + friend.getAttribute("dn") + ".", null);
            }
            case "check_friend":
                return answer("post", tId, 0, "", List.of(map("exist", friends(me).contains(p.get("check_friend[dataPath]")) ? "1" : "0")));
            case "search_friend": {
                String val = p.getOrDefault("search_friend[val]", "").trim().toLowerCase(Locale.ROOT);
                List<Object> found = new ArrayList<>();
                for (Element u : elements(docs.get("users"), "u")) {
                    if (!val.isEmpty() && u != me && (u.getAttribute("email").equalsIgnoreCase(val)
                            || (!val.contains("@") && (u.getAttribute("login").toLowerCase(Locale.ROOT).contains(val) || u.getAttribute("dn").toLowerCase(Locale.ROOT).contains(val))))) {
                        found.add(map("datapath", u.getAttribute("path")));
                    }
                }
                return found.isEmpty() ? answer("post", tId, 3, "Aucun joueur trouvé.", null) : answer("post", tId, 0, "", found);
            }
            case "profil":
                me.setAttribute("d", p.getOrDefault("profil[desc]", ""));
                if (!p.getOrDefault("profil[displayname]", "").trim().isEmpty()) {
                    me.setAttribute("dn", p.get("profil[displayname]").trim());
                }
                me.setAttribute("privMode", "1".equals(p.get("profil[private_mode]")) ? "1" : "0");
                me.setAttribute("betMode", "all".equals(p.get("profil[paris_mode]")) ? "all" : "classic");
                return answer("post", tId, 0, "Profil mis à jour.", null, me);
            case "account_change_email": {
                String email = p.getOrDefault("account_change_email[email]", "").trim();
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    return answer("post", tId, 997, "L'adresse e-mail " + email + " n'est pas valide.", null);
                } else if (byEmail(email) != null && byEmail(email) != me) {
                    return answer("post", tId, 998, "Cette adresse e-mail est déjà utilisée.", null);
                }
                me.setAttribute("email", email);
                me.setAttribute("validated", "0");
                return answer("post", tId, 0, "Votre adresse e-mail est maintenant " + email + ". Pensez à valider votre compte.", null);
            }
            case "account_change_passwd":
                return answer("post", tId, 0, resetPassword(me), null);
            case "account_validation":
                me.setAttribute("validated", "1");
                return answer("post", tId, 0, "Votre compte " + me.getAttribute("login") + " est validé.", null);
            case "account_suppress": {
                String path = me.getAttribute("path");
                for (Element u : elements(docs.get("users"), "u")) {
                    List<String> friends = friends(u);
                    if (friends.remove(path)) {
                        u.setAttribute("friends", String.join(",", friends));
                    }
                }
                me.getParentNode().removeChild(me);
                sessions.values().removeIf(id -> id.equals(me.getAttribute("id")));
                return answer("post", tId, 0, "Votre compte " + me.getAttribute("login") + " a été supprimé.", null);
            }
            case "rewarded_recompense": {
                int val = Integer.parseInt(p.getOrDefault("rewarded_recompense[val]", "0"));
                if (val < 10 || val > 50) {
                    return answer("post", tId, 3, "Récompense refusée.", null);
                }
                me.setAttribute("bk", money(num(me, "bk") + val));
                pushBankroll(me);
                return answer("post", tId, 0, val + " € ont été crédités sur votre bankroll.", null);
            }
            case "chat": {
                String topicType = p.getOrDefault("chat[topic]", "");
                String associated = p.getOrDefault("chat[id_associated]", "");
                String message = p.getOrDefault("chat[message]", "").trim();
                boolean known = topicType.equals("MATCH") ? associated.matches("\\d+") && match(Integer.parseInt(associated)) != null
                        : topicType.equals("USER") && user(associated) != null && user(associated).getAttribute("id").equals(associated);
                if (!known || message.isEmpty()) {
                    return answer("post", tId, 3, "Le message n'a pas pu être envoyé.", null);
                }
                Element topic = topic(topicType, associated, true);
                Element msg = topic.getOwnerDocument().createElement("msg");
                msg.setAttribute("dn", me.getAttribute("dn"));
                msg.setAttribute("p", me.getAttribute("path"));
                msg.setAttribute("d", DATE.format(Instant.now()));
                msg.setAttribute("c", message);
                topic.appendChild(msg);
                return answer("post", tId, 0, "", List.of(map("id_chat_topic", Integer.parseInt(topic.getAttribute("id")))));
            }
            default:
                return answer("post", tId, 3, "Action inconnue : " + action, null);
        }
    }

    /** new_user_pari[prono][i][id_match|prono1N2|indexFdj] and new_user_pari[mise]: odds from the match's fdj entry, stake taken off the bankroll. */
    private String newBet(String tId, Map<String, String> p, Element me) {
        double stake;
        try {
            stake = Double.parseDouble(p.getOrDefault("new_user_pari[mise]", ""));
        } catch (NumberFormatException e) {
            return answer("post", tId, 3, "Mise invalide.", null);
        }
        if (stake < 0.5 || stake > num(me, "bk")) {
            return answer("post", tId, 3, "La mise doit être comprise entre 0,50 et votre bankroll (" + me.getAttribute("bk") + ").", null);
        }
        Document doc = docs.get("users");
        int pariId = 0;
        int pronoId = 0;
        for (Element pr : elements(doc, "pr")) {
            pariId = Math.max(pariId, (int) num(pr, "id"));
            for (Element pp : children(pr, "p")) {
                pronoId = Math.max(pronoId, (int) num(pp, "id"));
            }
        }
        Element pari = doc.createElement("pr");
        double odds = 1;
        Set<String> matches = new HashSet<>();
        for (int i = 0; p.containsKey("new_user_pari[prono][" + i + "][id_match]"); i++) {
            String key = "new_user_pari[prono][" + i + "]";
            String matchId = p.get(key + "[id_match]");
            String pick = p.getOrDefault(key + "[prono1N2]", "");
            String index = p.getOrDefault(key + "[indexFdj]", "");
            Element match = matchId.matches("\\d+") ? match(Integer.parseInt(matchId)) : null;
            if (match == null || !date(match.getAttribute("utc")).isAfter(Instant.now()) || !matches.add(matchId)) {
                return answer("post", tId, 3, "Le match " + matchId + " n'est plus ouvert aux paris.", null);
            }
            Element fdj = children(match, "fdj").stream().filter(f -> f.getAttribute("indexFdj").equals(index)).findFirst().orElse(null);
            String[] cotes = fdj == null ? new String[0] : fdj.getAttribute("cotes").split("/");
            int column = pick.length() == 1 ? "1N2".indexOf(pick) : -1;
            if (column < 0 || column >= cotes.length) {
                return answer("post", tId, 3, "Pronostic " + pick + " introuvable pour l'index " + index + ".", null);
            }
            double cote = Double.parseDouble(cotes[column].replace(',', '.'));
            odds *= cote;
            Element prono = doc.createElement("p");
            prono.setAttribute("id", String.valueOf(++pronoId));
            prono.setAttribute("m", matchId);
            prono.setAttribute("p", pick);
            prono.setAttribute("i", index);
            prono.setAttribute("c", money(cote));
            pari.appendChild(prono);
        }
        if (matches.isEmpty()) {
            return answer("post", tId, 3, "Le pari ne contient aucun pronostic.", null);
        }
        pari.setAttribute("id", String.valueOf(pariId + 1));
        pari.setAttribute("v", money(stake));
        pari.setAttribute("g", money(stake * odds));
        me.appendChild(pari);
        me.setAttribute("bk", money(num(me, "bk") - stake));
        pushBankroll(me);
        return answer("post", tId, 0, String.format(Locale.FRANCE, "Pari n°%d enregistré : mise %.2f, cote %.2f, gain possible %.2f.", pariId + 1, stake, odds, stake * odds),
                List.of(map("id_pari", pariId + 1)));
    }

    /** The real server's FCM message to the user's device after a bankroll change: MyFirebaseMessagingService2's sender branch reads data as a Double. */
    private void pushBankroll(Element user) {
        String token = tokens.get(user.getAttribute("id"));
        if (token != null) {
            outbox.add(json(map("to", token, "from", "YOUR_FCM_SENDER_ID", "data", map("action", "service_update_user_vbank", "data", user.getAttribute("bk")))));
        }
    }

    /** A new password is drawn; there is no mail here, so the logged-in user gets it in the answer, the lost-password page prints it on stdout. */
    private String resetPassword(Element user) {
        String pw = hex(randomBytes(4));
        user.setAttribute("pw", pw);
        return "Le mot de passe du compte " + user.getAttribute("login") + " est maintenant : " + pw;
    }

    /** A post.php answer: the user object goes with auth.php successes and the profil answer only. */
    private String answer(String action, String tId, int error, String message, List<Object> data) {
        return answer(action, tId, error, message, data, null);
    }

    private String answer(String action, String tId, int error, String message, List<Object> data, Element user) {
        return json(map("tId", tId, "action", action, "result", error == 0 ? "OK" : "KO", "status", error == 0 ? "OK" : "error", "error", error == 0 ? -1 : error,
                "message", message, "data", data == null ? new ArrayList<>() : data, "user", user == null ? null : userJson(user)));
    }

    /** The fields AuthWebView.readAccount reads. */
    private Map<String, Object> userJson(Element u) {
        return map("accountId", "z/" + u.getAttribute("id"), "provider", "z", "dataPath", u.getAttribute("path"), "pseudo", u.getAttribute("login"),
                "email", u.getAttribute("email").isEmpty() ? "nomail" : u.getAttribute("email"), "displayName", u.getAttribute("dn"),
                "avatarUrl", u.getAttribute("pUrl"), "description", u.getAttribute("d"), "privateMode", "1".equals(u.getAttribute("privMode")) ? 1 : 0,
                "betMode", u.getAttribute("betMode"), "bankroll", num(u, "bk"), "validationPending", "1".equals(u.getAttribute("validated")) ? 0 : 1);
    }

    private Element session(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1])) {
                    return user(sessions.get(kv[1]));
                }
            }
        }
        return null;
    }

    // ---- data look-ups ----

    /** By data path, login (any case) or numeric id. */
    private Element user(String key) {
        for (Element u : elements(docs.get("users"), "u")) {
            if (key != null && (u.getAttribute("path").equals(key) || u.getAttribute("login").equalsIgnoreCase(key) || u.getAttribute("id").equals(key))) {
                return u;
            }
        }
        return null;
    }

    private Element byEmail(String email) {
        return elements(docs.get("users"), "u").stream().filter(u -> u.getAttribute("email").equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    private Element match(int id) {
        return elements(docs.get("matchs"), "m").stream().filter(m -> m.getAttribute("id").equals(String.valueOf(id))).findFirst().orElse(null);
    }

    private Element topic(String type, String associated, boolean create) {
        Document chat = docs.get("chat");
        List<Element> topics = elements(chat, "topic");
        for (Element t : topics) {
            if (t.getAttribute("type").equals(type) && t.getAttribute("assoc").equals(associated)) {
                return t;
            }
        }
        if (!create) {
            return null;
        }
        Element t = chat.createElement("topic");
        t.setAttribute("id", String.valueOf(topics.stream().mapToInt(e -> (int) num(e, "id")).max().orElse(0) + 1));
        t.setAttribute("type", type);
        t.setAttribute("assoc", associated);
        chat.getDocumentElement().appendChild(t);
        return t;
    }

    private List<String> friends(Element u) {
        return Arrays.stream(u.getAttribute("friends").split(",")).filter(f -> !f.isEmpty() && user(f) != null).collect(Collectors.toCollection(ArrayList::new));
    }

    private List<String> followers(Element user) {
        return elements(docs.get("users"), "u").stream().filter(u -> friends(u).contains(user.getAttribute("path")))
                .map(u -> u.getAttribute("path")).collect(Collectors.toList());
    }

    // ---- small helpers ----

    private static Instant date(String value) {
        Matcher m = RELATIVE.matcher('"' + value + '"');
        return m.matches() ? Instant.now().truncatedTo(ChronoUnit.HOURS).plus(Long.parseLong(m.group(1)), ChronoUnit.HOURS)
                : DATE.parse(value, Instant::from);
    }

    /** "now+26h" (quoted, as an attribute value) becomes the UTC date 26 hours after the current hour. */
    private static String withDates(String content) {
        return RELATIVE.matcher(content).replaceAll(r -> Matcher.quoteReplacement('"' + DATE.format(date("now" + r.group(1) + "h")) + '"'));
    }

    private static List<Element> elements(Document doc, String name) {
        NodeList nodes = doc.getElementsByTagName(name);
        List<Element> list = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (int i = 0; i < parent.getChildNodes().getLength(); i++) {
            if (parent.getChildNodes().item(i) instanceof Element && parent.getChildNodes().item(i).getNodeName().equals(name)) {
                list.add((Element) parent.getChildNodes().item(i));
            }
        }
        return list;
    }

    private static double num(Element e, String attribute) {
        try {
            return Double.parseDouble(e.getAttribute(attribute));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String xml(Element element) throws Exception {
        StringWriter out = new StringWriter();
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new DOMSource(element), new StreamResult(out));
        return out.toString();
    }

    /** An opening tag; attributes with an empty value are left out. */
    private static String open(String name, String... kv) {
        StringBuilder sb = new StringBuilder("<").append(name);
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null && !kv[i + 1].isEmpty()) {
                sb.append(' ').append(kv[i]).append("=\"").append(kv[i + 1].replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;").replace("\n", "&#10;")).append('"');
            }
        }
        return sb.append('>').toString();
    }

    private static String tag(String name, String... kv) {
        String open = open(name, kv);
        return open.substring(0, open.length() - 1) + "/>";
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    private static String json(Object o) {
        if (o instanceof Map) {
            return ((Map<?, ?>) o).entrySet().stream().filter(e -> e.getValue() != null).map(e -> json(e.getKey()) + ":" + json(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        } else if (o instanceof List) {
            return ((List<?>) o).stream().map(StubServer::json).collect(Collectors.joining(",", "[", "]"));
        } else if (o instanceof Number || o instanceof Boolean) {
            return o.toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : String.valueOf(o).toCharArray()) {
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return sb.append('"').toString();
    }

    /** key=value pairs split on '&'; a form body decodes '+' as a space, the raw auth.php query keeps it. */
    private static Map<String, String> params(String raw, boolean form) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!kv[0].isEmpty()) {
                String value = kv.length > 1 ? kv[1] : "";
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(form ? value : value.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
