// A LOCAL STAND-IN for the rental company's backend, for the tests and the start command; not the real service.
// It plays the sign-in web service (GetUrl, GetJeton, authentificationv2, notification), the contract and
// vehicle data service, the upload service (upload, update, uploadBOL, uploadEOL), the log upload, the app
// update check and download, and the crash report receiver. It listens on 127.0.0.1, port 80 (http) and
// port 443 (https); every placeholder host of the app points here through stubs/hosts. It answers from
// stubs/seed.properties and from what it is sent, and stores every upload under <storeDir>.
// Run it with stubs/start.sh, which makes the TLS keystore first; by hand:
//   java -Djava.awt.headless=true stubs/Backend.java <storeDir> [seedFile]
// System properties: stub.keystorePassword (password of <storeDir>/tls/keystore.p12), stub.pidFile
// (written once both ports listen). Plain JDK 17, no dependencies.

import com.sun.net.httpserver.*;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.zip.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {

    // ---------------------------------------------------------------- state
    record Agency(String code, String society, String label) {}
    record Agent(String password, List<String> agencies) {}
    /** date: 14 digits yyyyMMddHHmmss; small: thumbnail name or "" */
    record Photo(String name, String date, String damage, String position, String small, String note) {}
    record Part(String name, String filename, byte[] data) {}
    record Reply(int status, String type, byte[] body) {}

    static final class Vehicle {
        String id, list, office, plate, descr, gasoline, category, color;
        int gas, km;
        boolean bolDone; // its BOL was received: it left the BOL list and joined the fleet
        List<Photo> photos = new ArrayList<>();
    }

    static final class Contract {
        String number, state, office, category, vehicleId, first, last, email;
        String pickupDate, pickupAgent, comment, otherEquip, allowance, allowanceAccepted;
        int pickupGaz, pickupKm;
        List<String> options = new ArrayList<>();
        List<Photo> photos = new ArrayList<>();
    }

    /** A token from GetJeton; agent is set once authentificationv2 accepted it. */
    static final class Session { String agent; }

    /** Ends a request with this status; the message goes to the log and the body. */
    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    static final Pattern SERVICE = Pattern.compile("/LEATAB/(?:([^/]+)/)?LEAService\\.svc/rest/([^/]+)");
    static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9._-]*");
    static final Set<String> FILE_PARTS = Set.of("photo", "agentSignature", "clientSignature");

    final Path store, photoDir;
    final Map<String, String> conf = new HashMap<>();
    final Map<String, String> societies = new LinkedHashMap<>();
    final Map<String, Agency> agencies = new LinkedHashMap<>();
    final Map<String, Agent> agents = new LinkedHashMap<>();
    final Map<String, Vehicle> vehicles = new LinkedHashMap<>();
    final Map<String, Contract> contracts = new LinkedHashMap<>();
    final Map<String, Session> tokens = new HashMap<>();
    final Map<String, String> lastBol = new HashMap<>(); // token -> vehicle of its last full BOL upload
    final SecureRandom random = new SecureRandom();
    int sequence; // numbers every stored request, in arrival order

    Backend(Path store) {
        this.store = store;
        this.photoDir = store.resolve("photos");
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/Backend.java <storeDir> [seedFile]");
            System.exit(2);
        }
        Backend b = new Backend(Path.of(args[0]).toAbsolutePath());
        b.loadSeed(Path.of(args.length > 1 ? args[1] : "stubs/seed.properties"));
        b.makeFiles();
        b.serve(System.getProperty("stub.keystorePassword", "changeit").toCharArray());
    }

    // ---------------------------------------------------------------- seed
    void loadSeed(Path seed) throws IOException {
        int lineNo = 0;
        for (String line : Files.readAllLines(seed, UTF_8)) {
            lineNo++;
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                int eq = line.indexOf('=');
                if (eq < 0) throw new IllegalArgumentException("no '='");
                String key = line.substring(0, eq).strip(), value = line.substring(eq + 1).strip();
                String[] f = value.split("\\|", -1);
                for (int i = 0; i < f.length; i++) f[i] = f[i].strip();
                String kind = key.contains(".") ? key.substring(0, key.indexOf('.')) : key;
                String id = key.substring(kind.length()).replaceFirst("^\\.", "");
                switch (kind) {
                    case "society" -> societies.put(id, value);
                    case "agency" -> agencies.put(id, new Agency(id, f[0], f[1]));
                    case "agent" -> agents.put(id, new Agent(f[0], List.of(f[1].split("\\s*,\\s*"))));
                    case "vehicle" -> {
                        Vehicle v = new Vehicle();
                        v.id = id; v.list = f[0]; v.office = f[1]; v.plate = f[2]; v.descr = f[3]; v.gasoline = f[4];
                        v.category = f[5]; v.gas = Integer.parseInt(f[6]); v.km = Integer.parseInt(f[7]); v.color = f[8];
                        vehicles.put(id, v);
                    }
                    case "photo" -> {
                        Vehicle v = known(vehicles, id);
                        String base = id + "-" + (v.photos.size() + 1);
                        v.photos.add(new Photo(base + ".jpg", date12(f[0]) + "00", f[1], f[2], base + "-s.jpg", f.length > 3 ? f[3] : ""));
                    }
                    case "contract" -> {
                        Contract c = new Contract();
                        c.number = id; c.state = f[0]; c.office = f[1]; c.category = f[2]; c.vehicleId = f[3];
                        c.first = f[4]; c.last = f[5]; c.email = f[6];
                        contracts.put(id, c);
                    }
                    case "pickup" -> {
                        Contract c = known(contracts, id);
                        c.pickupDate = date12(f[0]); c.pickupKm = Integer.parseInt(f[1]); c.pickupGaz = Integer.parseInt(f[2]);
                        c.pickupAgent = f[3]; c.comment = f.length > 4 ? f[4] : "";
                    }
                    case "options" -> known(contracts, id).options = new ArrayList<>(List.of(f));
                    case "allowance" -> { Contract c = known(contracts, id); c.allowance = f[0]; c.allowanceAccepted = f[1]; }
                    default -> conf.put(key, value);
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(seed + ":" + lineNo + ": " + e.getMessage(), e);
            }
        }
        for (String k : List.of("radical", "app.login", "app.password", "maxPhotos", "report.login", "report.password",
                "release.versionCode", "release.versionName", "release.note", "release.minApi", "release.nextUpdate"))
            if (conf.get(k) == null || conf.get(k).isEmpty()) throw new IllegalArgumentException(seed + ": missing " + k);
        if (conf.get("radical").length() != 1) throw new IllegalArgumentException(seed + ": radical must be one character");
        agents.values().forEach(a -> a.agencies().forEach(code -> known(agencies, code)));
        for (Vehicle v : vehicles.values())
            if (known(agencies, v.office) != null && !Set.of("FLEET", "BOL", "EOL").contains(v.list))
                throw new IllegalArgumentException(seed + ": vehicle " + v.id + " list must be FLEET, BOL or EOL");
        for (Contract c : contracts.values()) {
            if (known(agencies, c.office) != null && !Set.of("PENDING", "PICKEDUP").contains(c.state))
                throw new IllegalArgumentException(seed + ": contract " + c.number + " state must be PENDING or PICKEDUP");
            Vehicle v = known(vehicles, c.vehicleId);
            if (c.state.equals("PICKEDUP")) {
                if (c.pickupDate == null) throw new IllegalArgumentException(seed + ": no pickup line for " + c.number);
                c.photos = new ArrayList<>(v.photos);
            }
        }
    }

    static <T> T known(Map<String, T> map, String key) {
        T t = map.get(key);
        if (t == null) throw new IllegalArgumentException("unknown " + key);
        return t;
    }

    static String date12(String s) {
        if (s == null || !s.matches("\\d{12}")) throw new Fail(400, "date not yyyyMMddHHmm: " + s);
        return s;
    }

    /** Draws the seed photos (and thumbnails) and the release file into the store. */
    void makeFiles() throws IOException {
        Files.createDirectories(photoDir);
        for (Vehicle v : vehicles.values())
            for (int i = 0; i < v.photos.size(); i++) {
                Photo p = v.photos.get(i);
                drawPhoto(photoDir.resolve(p.name()), 320, 240, v, i);
                drawPhoto(photoDir.resolve(p.small()), 96, 72, v, i);
            }
        Path apk = releaseFile();
        Files.createDirectories(apk.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("release.txt"));
            zip.write(("versionCode=" + conf.get("release.versionCode") + "\nversionName=" + conf.get("release.versionName")
                    + "\nnote=" + conf.get("release.note") + "\n").getBytes(UTF_8));
        }
    }

    Path releaseFile() {
        return store.resolve("release").resolve("Rental-EtatDescriptif-" + conf.get("release.nextUpdate") + ".apk");
    }

    static void drawPhoto(Path file, int w, int h, Vehicle v, int n) throws IOException {
        Map<String, Color> colours = Map.of("Blanc", new Color(0xF4F4F4), "Noir", new Color(0x222222),
                "Gris", new Color(0x8A8F96), "Rouge", new Color(0xC0392B), "Bleu", new Color(0x2C5AA0));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xCFE3EE));
        g.fillRect(0, 0, w, h);
        g.setColor(colours.getOrDefault(v.color, Color.LIGHT_GRAY));
        g.fillRoundRect(w / 8, h / 3, w * 3 / 4, h / 3, h / 6, h / 6);
        g.setColor(Color.DARK_GRAY);
        g.fillOval(w / 4 - h / 12, h * 2 / 3 - h / 12, h / 6, h / 6);
        g.fillOval(w * 3 / 4 - h / 12, h * 2 / 3 - h / 12, h / 6, h / 6);
        g.setColor(Color.ORANGE);
        g.setStroke(new BasicStroke(Math.max(2f, w / 60f)));
        g.drawOval(w / 8 + (n * w / 5) % (w / 2), h / 4, w / 5, h / 4); // where the damage is
        g.dispose();
        ImageIO.write(img, "jpg", file.toFile());
    }

    // ---------------------------------------------------------------- http plumbing
    void serve(char[] keystorePassword) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store.resolve("tls").resolve("keystore.p12"))) {
            ks.load(in, keystorePassword);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, keystorePassword);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer s : List.of(http, https)) {
            s.createContext("/", this::handle);
            s.setExecutor(Executors.newFixedThreadPool(8));
            s.start();
        }
        String pidFile = System.getProperty("stub.pidFile");
        if (pidFile != null) Files.writeString(Path.of(pidFile), ProcessHandle.current().pid() + "\n");
        System.out.println("backend stand-in ready on 127.0.0.1:80 and :443, store " + store);
    }

    void handle(HttpExchange ex) {
        Reply r;
        String note = "";
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) { r = route(ex, body); }
        } catch (Fail f) {
            r = new Reply(f.status, "text/plain; charset=utf-8", (f.getMessage() + "\n").getBytes(UTF_8));
            note = "  (" + f.getMessage() + ")";
        } catch (Exception e) {
            e.printStackTrace();
            r = new Reply(500, "text/plain; charset=utf-8", (e + "\n").getBytes(UTF_8));
            note = "  (" + e + ")";
        }
        try {
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
            if (r.body().length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(r.body()); }
        } catch (IOException e) {
            note += "  (reply not sent: " + e.getMessage() + ")";
        } finally {
            ex.close();
        }
        String uri = ex.getRequestURI().toString().replaceAll("(?i)(motPasse\\w*=)[^&]*", "$1***");
        System.out.printf("%s %s %s://%s%s -> %d%s%n", LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")),
                ex.getRequestMethod(), ex instanceof HttpsExchange ? "https" : "http",
                ex.getRequestHeaders().getFirst("Host"), uri, r.status(), note);
    }

    Reply route(HttpExchange ex, byte[] body) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        Matcher m = SERVICE.matcher(path);
        if (m.matches()) {
            String radical = m.group(1), op = m.group(2);
            if (radical == null) {
                if (!op.equals("GetUrl")) throw new Fail(404, "no such service: " + path);
                method(ex, "GET");
                return getUrl(ex, q);
            }
            if (!radical.equals(conf.get("radical"))) throw new Fail(404, "no service under radical " + radical);
            if (Set.of("upload", "update", "uploadBOL", "uploadEOL").contains(op)) {
                method(ex, "POST");
                return upload(op, ex, body);
            }
            method(ex, "GET");
            return switch (op) {
                case "GetJeton" -> getJeton(q);
                case "authentificationv2" -> authenticate(q);
                case "notification" -> notification(q);
                case "contrats" -> contractList(q);
                case "downloadpending" -> downloadContract(q, "PENDING");
                case "downloadpickedup2" -> downloadContract(q, "PICKEDUP");
                case "img" -> image(q);
                case "vehicles" -> vehicleList(q, "FLEET");
                case "vehiclesBOL" -> vehicleList(q, "BOL");
                case "vehiclesEOL" -> vehicleList(q, "EOL");
                case "vehiclephotosdepart", "vehiclephotos" -> vehiclePhotos(q);
                default -> throw new Fail(404, "no such service: " + op);
            };
        }
        if (path.matches("/tablette(/tablette)?/upload\\.php")) return fileDrop(ex, body, "upload", "Filedata");
        if (path.equals("/tablette/upload_zip.php")) return fileDrop(ex, body, "upload_zip", null);
        if (path.equals("/tablette/get_apk_release.php")) return apkRelease(ex, body);
        if (path.equals("/s/app/get_apk.php")) return apkFile(ex, q);
        if (path.matches("/tablette/crashlog\\.php(/[^/]+)?")) return crashReport(ex, body, path);
        throw new Fail(404, "not found: " + path);
    }

    static void method(HttpExchange ex, String... allowed) {
        if (!List.of(allowed).contains(ex.getRequestMethod())) throw new Fail(405, "method not allowed: " + ex.getRequestMethod());
    }

    static Map<String, String> form(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        try {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
                map.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        } catch (IllegalArgumentException e) {
            throw new Fail(400, "bad url encoding: " + e.getMessage());
        }
        return map;
    }

    static Reply xml(CharSequence doc) {
        return new Reply(200, "application/xml; charset=utf-8",
                ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + doc).getBytes(UTF_8));
    }

    static Reply text(String s) {
        return new Reply(200, "text/plain; charset=utf-8", (s + "\n").getBytes(UTF_8));
    }

    static String esc(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void el(StringBuilder b, String name, Object value) {
        b.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>');
    }

    // ---------------------------------------------------------------- sign-in (Simple XML, strict)
    Reply getUrl(HttpExchange ex, Map<String, String> q) {
        String code = q.get("codeAgence");
        String base = (ex instanceof HttpsExchange ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host") + "/LEATAB";
        StringBuilder b = new StringBuilder("<GetUrl>");
        if (code != null && agencies.containsKey(code)) {
            el(b, "CodeErreur", "1");
            el(b, "Url", base + "/" + conf.get("radical"));
        } else {
            el(b, "CodeErreur", "CODE_AGENCE_01");
            el(b, "MessageErreur", "Agence inconnue : " + code);
            el(b, "Url", base);
        }
        return xml(b.append("</GetUrl>"));
    }

    Reply getJeton(Map<String, String> q) {
        StringBuilder b = new StringBuilder("<JetonInfo>");
        if (conf.get("app.login").equals(q.get("loginApplication")) && conf.get("app.password").equals(q.get("motPasseApplication"))) {
            byte[] raw = new byte[16];
            random.nextBytes(raw);
            String token = HexFormat.of().formatHex(raw);
            tokens.put(token, new Session());
            el(b, "CodeErreur", "1");
            el(b, "Jeton", token);
        } else {
            el(b, "CodeErreur", "CODE_JETON_01");
            el(b, "MessageErreur", "Application inconnue ou mot de passe incorrect");
            el(b, "Jeton", "AUCUN"); // required by the app even on error
        }
        return xml(b.append("</JetonInfo>"));
    }

    Reply authenticate(Map<String, String> q) {
        Session s = tokens.get(q.getOrDefault("jeton", ""));
        String login = q.get("loginUtilisateur"), office = q.get("codeAgence");
        Agent a = login == null ? null : agents.get(login);
        String error = null, message = null;
        if (s == null || (s.agent != null && !s.agent.equals(login))) {
            error = "CODE_JETON_02"; message = "Jeton inconnu";
        } else if (a == null || !a.password().equals(q.get("motPasseUtilisateur"))) {
            error = "CODE_AUTHENTIFICATION_01"; message = "Identifiant ou mot de passe incorrect";
        } else if (!a.agencies().contains(office)) {
            error = "CODE_AUTHENTIFICATION_02"; message = "Agence " + office + " non autorisée pour " + login;
        }
        StringBuilder b = new StringBuilder("<Authentification>");
        if (error != null) {
            el(b, "CodeErreur", error);
            el(b, "MessageErreur", message);
            return xml(b.append("</Authentification>"));
        }
        s.agent = login; // this token is now the agent's session token
        el(b, "MaxPhotos", conf.get("maxPhotos"));
        b.append("<Agences>");
        Set<String> socs = new LinkedHashSet<>();
        for (String code : a.agencies()) {
            Agency ag = agencies.get(code);
            b.append("<Agence>");
            el(b, "Code", ag.code());
            el(b, "CodeSociete", ag.society());
            el(b, "Libelle", ag.label());
            b.append("</Agence>");
            socs.add(ag.society());
        }
        b.append("</Agences>");
        el(b, "CodeErreur", "1");
        b.append("<Societes>");
        for (String soc : socs) {
            b.append("<Societe>");
            el(b, "Code", soc);
            el(b, "Libelle", societies.getOrDefault(soc, soc));
            b.append("</Societe>");
        }
        return xml(b.append("</Societes></Authentification>"));
    }

    Reply notification(Map<String, String> q) {
        Session s = tokens.get(q.getOrDefault("jeton", ""));
        String soc = q.get("codeSociete");
        boolean ok = s != null && s.agent != null
                && (soc == null || agents.get(s.agent).agencies().stream().anyMatch(c -> agencies.get(c).society().equals(soc)));
        return xml("<boolean>" + ok + "</boolean>");
    }

    // ---------------------------------------------------------------- data (SAX-read by RentXmlParser)
    /** The agency a data call or upload is made for, once its token, agency and society check out. */
    Agency agencyFor(String token, String office, String society) {
        Session s = token == null ? null : tokens.get(token);
        if (s == null || s.agent == null) throw new Fail(403, "unknown or unauthenticated jeton");
        Agency a = agencies.get(office);
        if (a == null || !agents.get(s.agent).agencies().contains(office))
            throw new Fail(403, "agency " + office + " not open to " + s.agent);
        if (society != null && !society.equals(a.society())) throw new Fail(403, "wrong codeSociete " + society);
        return a;
    }

    Agency agencyFor(Map<String, String> q) {
        return agencyFor(q.get("jeton"), q.get("codeAgence"), q.get("codeSociete"));
    }

    boolean rented(Vehicle v) {
        return contracts.values().stream().anyMatch(c -> c.state.equals("PICKEDUP") && c.vehicleId.equals(v.id));
    }

    Reply contractList(Map<String, String> q) {
        Agency a = agencyFor(q);
        String state = q.get("etat");
        if (!"PENDING".equals(state) && !"PICKEDUP".equals(state)) throw new Fail(400, "etat must be PENDING or PICKEDUP");
        StringBuilder b = new StringBuilder("<Contracts>");
        for (Contract c : contracts.values()) {
            if (!c.office.equals(a.code()) || !c.state.equals(state)) continue;
            b.append("<Contract>");
            el(b, "Number", c.number);
            el(b, "State", c.state);
            el(b, "Office", c.office);
            el(b, "Category", c.category);
            b.append("<Vehicle>");
            el(b, "Id", c.vehicleId);
            el(b, "Category", vehicles.get(c.vehicleId).category);
            b.append("</Vehicle>");
            el(b, "FirstName", c.first);
            el(b, "LastName", c.last);
            el(b, "Email", c.email);
            b.append("</Contract>");
        }
        return xml(b.append("</Contracts>"));
    }

    Reply downloadContract(Map<String, String> q, String state) {
        Agency a = agencyFor(q);
        Contract c = contracts.get(q.getOrDefault("num", ""));
        if (c == null || !c.office.equals(a.code()) || !c.state.equals(state))
            throw new Fail(404, "no " + state + " contract " + q.get("num") + " in " + a.code());
        Vehicle v = vehicles.get(c.vehicleId);
        StringBuilder b = new StringBuilder("<Contract>");
        el(b, "Number", c.number);
        el(b, "State", c.state);
        el(b, "Office", c.office);
        el(b, "Category", c.category);
        if (state.equals("PICKEDUP")) {
            el(b, "PickupDate", c.pickupDate);
            el(b, "PickupGaz", c.pickupGaz);
            el(b, "PickupKm", c.pickupKm);
            if (c.comment != null && !c.comment.isEmpty()) el(b, "PickupComment", c.comment);
            el(b, "pickupagent", c.pickupAgent); // lowercase: that is what RentXmlParser reads
        }
        el(b, "FirstName", c.first);
        el(b, "LastName", c.last);
        el(b, "Email", c.email);
        if (c.allowance != null) {
            el(b, "Allowance", c.allowance);
            el(b, "AllowanceAccepted", c.allowanceAccepted);
        }
        if (c.otherEquip != null && !c.otherEquip.isEmpty()) el(b, "OtherEquip", c.otherEquip);
        vehicleXml(b, v, state.equals("PICKEDUP") ? c.photos : v.photos);
        b.append("<Options>");
        for (String o : c.options) b.append("<Option Value=\"").append(esc(o)).append("\"/>");
        return xml(b.append("</Options></Contract>"));
    }

    static void vehicleXml(StringBuilder b, Vehicle v, List<Photo> photos) {
        b.append("<Vehicle>");
        el(b, "Id", v.id);
        el(b, "Nplate", v.plate);
        el(b, "Descr", v.descr);
        el(b, "Gasoline", v.gasoline);
        el(b, "Category", v.category);
        el(b, "Gas", v.gas);
        el(b, "Km", v.km);
        el(b, "Color", v.color);
        photosXml(b, photos, false);
        b.append("</Vehicle>");
    }

    /** Contract and vehicle lists read Date with minutes (12 digits), the Photos list with seconds (14). */
    static void photosXml(StringBuilder b, List<Photo> photos, boolean seconds) {
        b.append("<Photos>");
        for (Photo p : photos) {
            b.append("<Photo Name=\"").append(esc(p.name())).append("\" Date=\"")
                    .append(seconds ? p.date() : p.date().substring(0, 12)).append("\" Damage=\"").append(esc(p.damage()))
                    .append("\" Position=\"").append(esc(p.position())).append("\" Small=\"").append(esc(p.small())).append("\">");
            if (!p.note().isEmpty()) el(b, "Note", p.note());
            b.append("</Photo>");
        }
        b.append("</Photos>");
    }

    Reply vehicleList(Map<String, String> q, String list) {
        Agency a = agencyFor(q);
        StringBuilder b = new StringBuilder("<Vehicles>");
        for (Vehicle v : vehicles.values())
            if (v.office.equals(a.code()) && v.list.equals(list) && !rented(v)) vehicleXml(b, v, v.photos);
        return xml(b.append("</Vehicles>"));
    }

    Reply vehiclePhotos(Map<String, String> q) {
        Agency a = agencyFor(q);
        Vehicle v = vehicles.get(q.getOrDefault("id", ""));
        if (v == null || !v.office.equals(a.code())) throw new Fail(404, "no vehicle " + q.get("id") + " in " + a.code());
        StringBuilder b = new StringBuilder();
        photosXml(b, v.photos, true);
        return xml(b);
    }

    Reply image(Map<String, String> q) throws IOException {
        agencyFor(q);
        String name = q.getOrDefault("img", "");
        Path file = photoDir.resolve(SAFE_NAME.matcher(name).matches() ? name : "-");
        if (!Files.isRegularFile(file)) throw new Fail(404, "no image " + name);
        String type = name.endsWith(".png") ? "image/png" : name.matches("(?i).*\\.jpe?g") ? "image/jpeg" : "application/octet-stream";
        return new Reply(200, type, Files.readAllBytes(file));
    }

    // ---------------------------------------------------------------- uploads (ContractUploader, one POST per file)
    Reply upload(String op, HttpExchange ex, byte[] body) throws Exception {
        List<Part> parts = multipart(ex, body);
        try {
            Part datas = parts.stream().filter(p -> p.name().equals("datas")).findFirst()
                    .orElseThrow(() -> new Fail(400, "no datas part"));
            Part file = parts.stream().filter(p -> FILE_PARTS.contains(p.name()) && p.filename() != null).findFirst()
                    .orElseThrow(() -> new Fail(400, "no photo/agentSignature/clientSignature file part"));
            Element root = parseXml(datas.data());
            Element auth = child(root, "Authentification");
            if (auth == null) throw new Fail(403, "no Authentification");
            String token = txt(auth, "Jeton");
            Agency a = agencyFor(token, txt(auth, "CodeAgence"), txt(auth, "CodeSociete"));
            String expected = Map.of("upload", "Upload", "update", "Update", "uploadBOL", "Upload", "uploadEOL", "VehicleEOL").get(op);
            if (!root.getTagName().equals(expected)) throw new Fail(400, "root must be " + expected + " for " + op);
            String key;
            List<Photo> photos;
            switch (op) {
                case "upload" -> { Contract c = pickup(root, a); key = c.number; photos = c.photos; }
                case "update" -> { Contract c = giveBack(root, a); key = c.number; photos = vehicles.get(c.vehicleId).photos; }
                case "uploadBOL" -> { Vehicle v = bol(root, a, token); key = v.id; photos = v.photos; }
                default -> { Vehicle v = eol(root, a); key = v.id; photos = v.photos; }
            }
            Path dir = store.resolve("uploads").resolve(op).resolve(clean(key));
            String seq = save(dir, datas, file);
            if (file.name().equals("photo") && photos.stream().anyMatch(p -> p.name().equals(file.filename()))
                    && SAFE_NAME.matcher(file.filename()).matches())
                Files.write(photoDir.resolve(file.filename()), file.data()); // now servable by img
            return text("stored " + store.relativize(dir) + "/" + seq);
        } catch (Fail f) {
            String seq = save(store.resolve("uploads").resolve(op).resolve("rejected"), parts.toArray(Part[]::new));
            Files.writeString(store.resolve("uploads").resolve(op).resolve("rejected").resolve(seq + "-reason.txt"),
                    f.status + " " + f.getMessage() + "\n");
            throw f;
        }
    }

    /** Full pickup XML: the contract becomes PICKEDUP with what it carried. Light XML: the contract must be picked up. */
    Contract pickup(Element root, Agency a) {
        Element ce = need(child(root, "Contract"), "Contract");
        Contract c = contractOf(ce, a);
        if (child(ce, "State") == null) {
            if (!c.state.equals("PICKEDUP")) throw new Fail(400, "contract " + c.number + " has no pickup yet (send the full XML first)");
            return c;
        }
        if (!"PICKEDUP".equals(txt(ce, "State"))) throw new Fail(400, "State must be PICKEDUP");
        if (c.state.equals("RETURNED")) throw new Fail(400, "contract " + c.number + " already returned");
        Element ve = need(child(ce, "Vehicle"), "Vehicle");
        Vehicle v = vehicles.get(txt(ve, "Id"));
        if (v == null || !v.office.equals(a.code()) || !v.list.equals("FLEET"))
            throw new Fail(400, "vehicle " + txt(ve, "Id") + " not in the fleet of " + a.code());
        if (contracts.values().stream().anyMatch(o -> o != c && o.state.equals("PICKEDUP") && o.vehicleId.equals(v.id)))
            throw new Fail(400, "vehicle " + v.id + " is out on another contract");
        String date = date12(txt(ce, "PickupDate")), agent = need(txt(ce, "PickupAgent"), "PickupAgent");
        int gaz = integer(txt(ce, "PickupGaz"), "PickupGaz"), km = integer(txt(ce, "PickupKm"), "PickupKm");
        if (txt(ve, "Gasoline") != null) v.gasoline = txt(ve, "Gasoline");
        Element client = child(ce, "Client");
        if (client != null) {
            if (txt(client, "FirstName") != null) c.first = txt(client, "FirstName");
            if (txt(client, "LastName") != null) c.last = txt(client, "LastName");
            if (txt(client, "Email") != null) c.email = txt(client, "Email");
        }
        c.vehicleId = v.id;
        c.pickupDate = date;
        c.pickupAgent = agent;
        c.pickupGaz = gaz;
        c.pickupKm = km;
        c.comment = txt(ce, "PickupComment");
        c.otherEquip = txt(ce, "OtherEquip");
        c.options = new ArrayList<>();
        Element opts = child(ce, "Options");
        if (opts != null) for (Element o : children(opts, "Option")) c.options.add(o.getAttribute("Value"));
        c.photos = mergePhotos(List.of(), v.photos, child(ce, "Photos"));
        c.state = "PICKEDUP";
        v.km = km;
        v.gas = gaz;
        v.photos = new ArrayList<>(c.photos);
        return c;
    }

    /** Full return XML (RETURNED or EARLY): the contract becomes RETURNED and its vehicle takes the return state. */
    Contract giveBack(Element root, Agency a) {
        Element ce = need(child(root, "Contract"), "Contract");
        Contract c = contractOf(ce, a);
        if (child(ce, "State") == null) {
            if (!c.state.equals("RETURNED")) throw new Fail(400, "contract " + c.number + " has no return yet (send the full XML first)");
            return c;
        }
        String state = txt(ce, "State");
        if (!"RETURNED".equals(state) && !"EARLY".equals(state)) throw new Fail(400, "State must be RETURNED or EARLY");
        if (c.state.equals("PENDING")) throw new Fail(400, "contract " + c.number + " was never picked up");
        Element ve = need(child(ce, "Vehicle"), "Vehicle");
        if (!c.vehicleId.equals(txt(ve, "Id"))) throw new Fail(400, "contract " + c.number + " is on vehicle " + c.vehicleId);
        date12(txt(ce, "ReturnDate"));
        need(txt(ce, "ReturnAgent"), "ReturnAgent");
        int gaz = integer(txt(ce, "ReturnGaz"), "ReturnGaz"), km = integer(txt(ce, "ReturnKm"), "ReturnKm");
        Vehicle v = vehicles.get(c.vehicleId);
        v.gas = gaz;
        v.km = km;
        v.photos = mergePhotos(v.photos, v.photos, child(ce, "Photos"));
        c.state = "RETURNED";
        return c;
    }

    /** Full BOL XML: the vehicle takes its values and photos, leaves the BOL list and joins the fleet. */
    Vehicle bol(Element root, Agency a, String token) {
        Element ce = need(child(root, "Contract"), "Contract");
        Element ve = child(ce, "Vehicle");
        if (ve == null) { // light XML: no vehicle id, it follows the full one sent with this token
            Vehicle v = vehicles.get(lastBol.getOrDefault(token, ""));
            if (v == null) throw new Fail(400, "BOL light XML with no earlier full XML for this jeton");
            return v;
        }
        Vehicle v = vehicles.get(txt(ve, "Id"));
        if (v == null || !v.office.equals(a.code()) || !(v.list.equals("BOL") || v.bolDone))
            throw new Fail(400, "vehicle " + txt(ve, "Id") + " not in the BOL list of " + a.code());
        date12(txt(ce, "PickupDate"));
        int gaz = integer(txt(ve, "Gaz"), "Gaz"), km = integer(txt(ve, "Km"), "Km");
        if (txt(ve, "Color") != null) v.color = txt(ve, "Color");
        if (txt(ve, "Gasoline") != null) v.gasoline = txt(ve, "Gasoline");
        v.gas = gaz;
        v.km = km;
        v.photos = mergePhotos(List.of(), v.photos, child(ce, "Photos"));
        v.list = "FLEET";
        v.bolDone = true;
        lastBol.put(token, v.id);
        return v;
    }

    /** EOL XML: recorded against the vehicle (colour, km, photos when it is the full XML). */
    Vehicle eol(Element root, Agency a) {
        Element ve = need(child(root, "Vehicle"), "Vehicle");
        Vehicle v = vehicles.get(txt(ve, "Id"));
        if (v == null || !v.office.equals(a.code()) || !v.list.equals("EOL"))
            throw new Fail(400, "vehicle " + txt(ve, "Id") + " not in the EOL list of " + a.code());
        if (child(ve, "Photos") != null) {
            int km = integer(txt(ve, "Km"), "Km");
            if (txt(ve, "Color") != null) v.color = txt(ve, "Color");
            v.km = km;
            v.photos = mergePhotos(List.of(), v.photos, child(ve, "Photos"));
        }
        return v;
    }

    Contract contractOf(Element ce, Agency a) {
        Contract c = contracts.get(String.valueOf(txt(ce, "Number")));
        if (c == null || !c.office.equals(a.code())) throw new Fail(400, "no contract " + txt(ce, "Number") + " in " + a.code());
        return c;
    }

    /**
     * Applies an uploaded Photos element to start: Status="del" removes the photo, any other status
     * adds or replaces it (a known name keeps its thumbnail from known). Dates come with seconds.
     */
    static List<Photo> mergePhotos(List<Photo> start, List<Photo> known, Element photos) {
        List<Photo> out = new ArrayList<>(start);
        if (photos == null) return out;
        for (Element e : children(photos, "Photo")) {
            String name = need(e.getAttribute("Name").isEmpty() ? null : e.getAttribute("Name"), "Photo Name");
            out.removeIf(p -> p.name().equals(name));
            if (e.getAttribute("Status").equals("del")) continue;
            String date = e.getAttribute("Date");
            if (date.matches("\\d{12}")) date += "00";
            if (!date.matches("\\d{14}")) throw new Fail(400, "photo " + name + ": bad Date " + date);
            String small = known.stream().filter(p -> p.name().equals(name)).map(Photo::small).findFirst().orElse("");
            String note = txt(e, "Note");
            out.add(new Photo(name, date, e.getAttribute("Damage"), e.getAttribute("Position"), small, note == null ? "" : note));
        }
        return out;
    }

    // ---------------------------------------------------------------- log upload, update, crash reports
    /** tablette/upload.php (Retrofit multipart, or LogFileUploader's) and upload_zip.php: keep every part. */
    Reply fileDrop(HttpExchange ex, byte[] body, String kind, String filePart) throws IOException {
        method(ex, "POST");
        List<Part> parts = multipart(ex, body);
        Path dir = store.resolve("logs").resolve(kind);
        String seq = save(dir, parts.toArray(Part[]::new));
        boolean gotFile = parts.stream().anyMatch(p -> p.filename() != null && (filePart == null || p.name().equals(filePart)));
        System.out.println("  stored " + parts.size() + " parts as " + store.relativize(dir) + "/" + seq + "-*");
        return xml("<upload><status>" + (gotFile ? "OK" : "Upload error") + "</status></upload>");
    }

    Reply apkRelease(HttpExchange ex, byte[] body) throws IOException {
        method(ex, "POST");
        Map<String, String> f = form(new String(body, UTF_8));
        Path dir = store.resolve("updates");
        Files.createDirectories(dir);
        StringBuilder record = new StringBuilder();
        f.forEach((k, v) -> { if (!k.equals("log")) record.append(k).append('=').append(v).append('\n'); });
        record.append("\n--- log ---\n").append(f.getOrDefault("log", ""));
        Files.writeString(dir.resolve(String.format("%04d-get_apk_release.txt", ++sequence)), record);
        Integer current = number(f.get("appCode"));
        if (current == null) current = number(f.get("version"));
        if (current == null) throw new Fail(400, "no numeric appCode or version");
        Integer api = number(f.get("api"));
        String update = current >= Integer.parseInt(conf.get("release.versionCode")) ? "0"
                : api != null && api < Integer.parseInt(conf.get("release.minApi")) ? "3" : "1";
        StringBuilder b = new StringBuilder("<GetApkRelease>");
        el(b, "next_update", conf.get("release.nextUpdate"));
        el(b, "version", conf.get("release.versionName"));
        el(b, "release_note", conf.get("release.note"));
        el(b, "update", update);
        return xml(b.append("</GetApkRelease>"));
    }

    Reply apkFile(HttpExchange ex, Map<String, String> q) throws IOException {
        method(ex, "GET");
        if (!conf.get("release.nextUpdate").equals(q.get("appcode"))) throw new Fail(404, "no release " + q.get("appcode"));
        return new Reply(200, "application/vnd.android.package-archive", Files.readAllBytes(releaseFile()));
    }

    Reply crashReport(HttpExchange ex, byte[] body, String path) throws IOException {
        method(ex, "PUT", "POST");
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (conf.get("report.login") + ":" + conf.get("report.password")).getBytes(UTF_8));
        if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) throw new Fail(401, "bad or missing basic auth");
        String id = path.matches(".*/crashlog\\.php/.+") ? clean(path.substring(path.lastIndexOf('/') + 1)) : "report";
        Path dir = store.resolve("crashlogs");
        Files.createDirectories(dir);
        Files.write(dir.resolve(String.format("%04d-%s.json", ++sequence, id)), body);
        return text("stored");
    }

    // ---------------------------------------------------------------- helpers
    /** Saves parts as NNNN-datas.xml, NNNN-<part>-<filename> or NNNN-<part>.txt; returns NNNN. */
    String save(Path dir, Part... parts) throws IOException {
        Files.createDirectories(dir);
        String seq = String.format("%04d", ++sequence);
        for (Part p : parts) {
            String name = p.name().equals("datas") ? "datas.xml"
                    : p.filename() != null ? clean(p.name()) + "-" + clean(p.filename()) : clean(p.name()) + ".txt";
            Files.write(dir.resolve(seq + "-" + name), p.data());
        }
        return seq;
    }

    static String clean(String s) {
        String c = s.replaceAll("[^A-Za-z0-9._-]", "_");
        return c.isEmpty() || c.startsWith(".") ? "_" + c : c;
    }

    static Integer number(String s) {
        try { return s == null ? null : Integer.valueOf(s.trim()); } catch (NumberFormatException e) { return null; }
    }

    static int integer(String s, String what) {
        Integer n = number(s);
        if (n == null) throw new Fail(400, what + " is not a number: " + s);
        return n;
    }

    static <T> T need(T t, String what) {
        if (t == null) throw new Fail(400, "missing " + what);
        return t;
    }

    static Element parseXml(byte[] data) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(data)).getDocumentElement();
        } catch (Exception e) {
            throw new Fail(400, "datas is not XML: " + e.getMessage());
        }
    }

    static List<Element> children(Element e, String name) {
        List<Element> out = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element c && c.getTagName().equals(name)) out.add(c);
        return out;
    }

    static Element child(Element e, String name) {
        List<Element> l = children(e, name);
        return l.isEmpty() ? null : l.get(0);
    }

    /** Text of a direct child, stripped; null when the child is missing. */
    static String txt(Element e, String name) {
        Element c = child(e, name);
        return c == null ? null : c.getTextContent().strip();
    }

    /** Splits a multipart/form-data body on the boundary of its Content-Type. */
    static List<Part> multipart(HttpExchange ex, byte[] body) {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher m = Pattern.compile("(?i)multipart/form-data.*?;\\s*boundary=\"?([^\";]+)\"?").matcher(type);
        if (!m.find()) throw new Fail(400, "not multipart/form-data: " + type);
        byte[] delim = ("\r\n--" + m.group(1).trim()).getBytes(ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(data, delim, 0);
        if (pos < 0) throw new Fail(400, "boundary not found in body");
        while (true) {
            int after = pos + delim.length;
            if (after + 1 < data.length && data[after] == '-' && data[after + 1] == '-') break; // closing delimiter
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(ISO_8859_1), after);
            int next = headersEnd < 0 ? -1 : indexOf(data, delim, headersEnd + 4);
            if (next < 0) throw new Fail(400, "truncated multipart body");
            String headers = new String(data, after, headersEnd - after, UTF_8);
            Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
            byte[] content = Arrays.copyOfRange(data, headersEnd + 4, next);
            parts.add(new Part(name.find() ? name.group(1) : "part", file.find() ? file.group(1) : null, content));
            pos = next;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }
}
