/*
 * Stand-in for the e-office HTTP server that the app talks to: the api_eoffice endpoints (POST form fields in, JSON out),
 * the minutes page, and the files the app downloads (attachments, profile photos, home background, update APK,
 * documentation and work-order photos). For local runs and tests only; it binds 127.0.0.1. Plain JDK, one file.
 *
 *   java stubs/server/stubserver/EofficeServer.java [port]      (default 18080; seed: seed.txt next to this file)
 *   EofficeServer s = EofficeServer.start(18080); ... s.stop();  (from the tests; seed: stubs/server/stubserver/seed.txt)
 *
 * Every start reads the seed afresh; files the server stores or generates live in a temp dir removed by stop().
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class EofficeServer {

    static final String API = "/e-office-new/office_new/index.php/api_eoffice/";
    static final String ATTACHMENT = "/e-office-new/office_new/attachment/";
    static final String FILE = "/e-office-new/file/";
    static final String FOTO = "/kpi/static/foto/";
    static final String NOTULEN = "verifikasiNotulen/";
    static final String[] BULAN = {"Januari", "Februari", "Maret", "April", "Mei", "Juni", "Juli", "Agustus",
            "September", "Oktober", "November", "Desember"};
    static final String[] ANGKUT = {"", "Mobil Dinas", "Kendaraan Umum", "Kereta Api", "Pesawat Udara"};
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final Pattern NIP = Pattern.compile("\"nip\"\\s*:\\s*\"?([^\",}\\s]+)");

    // ---- state (guarded by this) ----
    static final class User { String nip, password, nama, jabatan, kode, email, bagian, alamat, hp; List<String> verifikator; }
    static final class Recipient { String nip, dibaca = "0", tglRespon = "0"; long uniqe; }
    static final class Letter { String keyId, sender, jenis, nomor, tanggal, perihal, isi, memo, link; List<Recipient> to = new ArrayList<>(); }
    static final class Attachment { int id; String keyId, filename, filetype, uploaddate, uploader, dir; int kb; }
    static final class Draft { String keyId, owner, jenis, tanggal, perihal, isi, memo; List<String> to = new ArrayList<>(); }
    static final class LeaveType { String id, nama; int jumlah; }
    static final class Verifier { String nip, status, date, alasan; }
    static final class Leave { String nomor, nip, cutiId, tanggal, alamat, keterangan; LocalDate mulai, selesai; List<Verifier> verif = new ArrayList<>(); }
    static final class Sppd { int id; String rab, nomor, tanggal, pejabat, leader, angkut, kota, propinsi, perihal, isi, kepentingan, keterangan;
        LocalDate berangkat, pulang; List<String> peserta = new ArrayList<>(); List<Doc> docs = new ArrayList<>(); int[] terima, realisasi; }
    static final class Doc { String title, date, keterangan; double lat, lon; int jenis; }
    static final class Notula { int id; String nomor, keyId, tanggal, leader, jenis, tempat, materi, keterangan; List<String> peserta;
        Map<String, List<String>> isi = new HashMap<>(); List<String[]> foto = new ArrayList<>(); Map<String, String> verif = new LinkedHashMap<>(); }
    static final class Siwo { int id; String nomor; List<String> foto = new ArrayList<>(); List<String[]> nilai = new ArrayList<>(); }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, String> jenisSurat = new HashMap<>();
    final List<Letter> letters = new ArrayList<>();
    final List<Attachment> attachments = new ArrayList<>();
    final List<Draft> drafts = new ArrayList<>();
    final Map<String, LeaveType> leaveTypes = new LinkedHashMap<>();
    final Map<String, Integer> takenBefore = new HashMap<>();
    final List<Leave> leaves = new ArrayList<>();
    final List<Sppd> sppds = new ArrayList<>();
    final List<String> jenisDokumen = new ArrayList<>();
    final List<Notula> notulas = new ArrayList<>();
    final List<Siwo> siwos = new ArrayList<>();
    final Map<String, String[]> absensi = new HashMap<>();
    final List<String[]> kpiVerifications = new ArrayList<>();
    final List<String[]> locations = new ArrayList<>();
    String version, apkName;
    long lastUniqe;
    int lastAttachment, lastNomor = 100, lastCuti;

    // ---- server ----
    interface Handler { Object handle(Req r) throws IOException; }

    static final class Req {
        final Map<String, String> f; final String base;
        Req(Map<String, String> f, String base) { this.f = f; this.base = base; }
        String get(String k) { String v = f.get(k); return v == null ? "" : v.trim(); }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path root;
    private final Map<String, Handler> api = new HashMap<>();
    private final Map<String, Map<String, String>> lastFields = new HashMap<>();

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        EofficeServer s = new EofficeServer(port, seedFile());
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("e-office stand-in server on http://127.0.0.1:" + port + " (files in " + s.root + ")");
    }

    /** Starts a server on 127.0.0.1:port with fresh state from stubs/server/stubserver/seed.txt. */
    public static EofficeServer start(int port) {
        return new EofficeServer(port, seedFile());
    }

    /** Stops the server and removes its files. */
    public synchronized void stop() {
        if (pool.isShutdown()) return;
        http.stop(0);
        pool.shutdownNow();
        delete(root);
    }

    private static void delete(Path dir) {
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    /** Makes another version the current one: apps of an older version are then told to update. */
    public synchronized void setCurrentVersion(String current) {
        version = current;
    }

    /** The form fields of the last request to an endpoint (e.g. "kirimNilai", "verifikasiNotulen"), or null. */
    public synchronized Map<String, String> lastFields(String endpoint) {
        Map<String, String> m = lastFields.get(endpoint);
        return m == null ? null : new HashMap<>(m);
    }

    private static Path seedFile() {
        try {
            Path src = Paths.get(EofficeServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (src.toString().endsWith(".java") && Files.exists(src.resolveSibling("seed.txt"))) {
                return src.resolveSibling("seed.txt");
            }
        } catch (Exception ignored) {
        }
        return Paths.get("stubs/server/stubserver/seed.txt");
    }

    private EofficeServer(int port, Path seed) {
        System.setProperty("java.awt.headless", "true");
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            root = Files.createTempDirectory("eoffice-stub");
            load(Files.readAllLines(seed, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "eoffice-stub"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        register();
        http.start();
    }

    private void register() {
        api.put("login", this::login);
        api.put("logOutNew", this::logOutNew);
        api.put("cekAppVersiBaru", this::cekAppVersiBaru);
        api.put("getAllInbox", this::getAllInbox);
        api.put("getInbox", this::getInbox);
        api.put("saveInbox", this::saveInbox);
        api.put("setTanggalRespon", this::setTanggalRespon);
        api.put("getLampiranMail", this::getLampiranMail);
        api.put("tandaiTerbaca", this::tandaiTerbaca);
        api.put("getAllOutbox", this::getAllOutbox);
        api.put("kirimLokasi", this::kirimLokasi);
        api.put("verifikasiSuratKPINew", this::verifikasiSuratKPINew);
        api.put("getLampiranSiwo", this::getLampiranSiwo);
        api.put("kirimNilai", this::kirimNilai);
        api.put("kirimEoffice", this::kirimEoffice);
        api.put("uploadFileToFolder", this::uploadFileToFolder);
        api.put("kirimBalasan", this::kirimBalasan);
        api.put("teruskanSurat", this::teruskanSurat);
        api.put("getDraft", this::getDraft);
        api.put("editEoffice", this::editEoffice);
        api.put("hapusDraft", this::hapusDraft);
        api.put("getSuratIzin", this::getSuratIzin);
        api.put("sisaCuti", this::sisaCuti);
        api.put("addCutiNew", this::addCutiNew);
        api.put("deleteCuti", this::deleteCuti);
        api.put("getSppd", this::getSppd);
        api.put("getDetailSppd", this::getDetailSppd);
        api.put("getFileKegiatan", this::getFileKegiatan);
        api.put("saveFileKegiatan", this::saveFileKegiatan);
        api.put("updateFileKegiatan", this::updateFileKegiatan);
        api.put("deleteFileKegiatan", this::deleteFileKegiatan);
        api.put("getRealisasiBiaya", this::getRealisasiBiaya);
        api.put("saveRealisasiBiaya", this::saveRealisasiBiaya);
        api.put("getNotula", this::getNotula);
        api.put("getDetailNotula", this::getDetailNotula);
        api.put("getAbsensi", this::getAbsensi);
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            if (path.startsWith(API)) {
                String name = path.substring(API.length());
                Map<String, String> f = form(ex);
                Req req = new Req(f, base);
                if (name.startsWith(NOTULEN)) {
                    String[] parts = name.substring(NOTULEN.length()).split("/");
                    if (parts.length == 2) {
                        String nomor = parts[0].replace('~', '/'), out;
                        boolean post = "POST".equals(ex.getRequestMethod());
                        synchronized (this) {
                            if (post) lastFields.put("verifikasiNotulen", f);
                            out = post ? json(verifyNotulen(nomor, parts[1], req)) : notulenPage(nomor, parts[1]);
                        }
                        if (post) send(ex, 200, "application/json; charset=utf-8", out);
                        else send(ex, out == null ? 404 : 200, "text/html; charset=utf-8", out == null ? "Notulen tidak ditemukan" : out);
                        return;
                    }
                }
                Handler h = api.get(name);
                if (h != null) {
                    Object out;
                    synchronized (this) {
                        lastFields.put(name, f);
                        out = h.handle(req);
                    }
                    send(ex, 200, "application/json; charset=utf-8", json(out));
                    return;
                }
            } else {
                Path file = null;
                if (path.startsWith(FOTO)) file = inside(root.resolve("foto"), path.substring(FOTO.length()));
                else if (path.startsWith(ATTACHMENT)) file = inside(root.resolve("attachment"), path.substring(ATTACHMENT.length()));
                else if (path.startsWith(FILE)) file = inside(root.resolve("file"), path.substring(FILE.length()));
                if (file != null && Files.isRegularFile(file)) {
                    readAll(ex.getRequestBody());
                    sendBytes(ex, 200, contentType(file.getFileName().toString()), Files.readAllBytes(file));
                    return;
                }
            }
            send(ex, 404, "text/plain; charset=utf-8", "Not Found");
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static Path inside(Path dir, String rel) {
        Path p = dir.resolve(rel).normalize();
        return p.startsWith(dir) ? p : null;
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> f = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        for (String part : ((q == null ? "" : q) + "&" + body).split("&")) {
            if (part.isEmpty()) continue;
            int i = part.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? part : part.substring(0, i), "UTF-8");
            f.put(k, i < 0 ? "" : URLDecoder.decode(part.substring(i + 1), "UTF-8"));
        }
        return f;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        sendBytes(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }

    private static String contentType(String name) {
        switch (ext(name)) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "pdf": return "application/pdf";
            case "apk": return "application/vnd.android.package-archive";
            case "txt": return "text/plain; charset=utf-8";
            default: return "application/octet-stream";
        }
    }

    // ---- seed ----
    private void load(List<String> lines) throws IOException {
        for (String line : lines) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] c = line.split("\t", -1);
            switch (c[0]) {
                case "user": {
                    User u = new User();
                    u.nip = c[1]; u.password = c[2]; u.nama = c[3]; u.jabatan = c[4]; u.kode = c[5]; u.email = c[6];
                    u.bagian = c[7]; u.alamat = c[8]; u.hp = c[9]; u.verifikator = list(c[10]);
                    users.put(u.nip, u);
                    write("foto/" + u.nip + ".jpg", image(String.format("%06X", (u.nip.hashCode() * 2654435761L) & 0x7F7F7F), "jpg"));
                    break;
                }
                case "versi": version = c[1]; apkName = c[2]; break;
                case "berkas": write("file/" + c[1], content(c[1], c[2])); break;
                case "jenis_surat": jenisSurat.put(c[2], c[1]); break;
                case "surat": {
                    Letter l = letter(c[1], c[2], c[3], c[4], c[6], c[7], c[8], c[9], list(c[10]));
                    l.tanggal = c[5];
                    for (Recipient r : l.to) {
                        if (list(c[11]).contains(r.nip)) { r.dibaca = "1"; r.tglRespon = c[5]; }
                    }
                    break;
                }
                case "lampiran": attach(c[1], c[2], c[3], c[4], content(c[2], c[5])); break;
                case "draft": {
                    Draft d = new Draft();
                    d.keyId = c[1]; d.owner = c[2]; d.jenis = c[3]; d.tanggal = c[4];
                    d.perihal = c[5]; d.isi = c[6]; d.memo = c[7]; d.to = list(c[8]);
                    drafts.add(d);
                    break;
                }
                case "jenis_cuti": {
                    LeaveType t = new LeaveType();
                    t.id = c[1]; t.nama = c[2]; t.jumlah = Integer.parseInt(c[3]);
                    leaveTypes.put(t.id, t);
                    break;
                }
                case "cuti_diambil": takenBefore.put(c[1] + "/" + c[2], Integer.parseInt(c[3])); break;
                case "cuti": {
                    Leave v = new Leave();
                    v.nomor = c[1]; v.nip = c[2]; v.cutiId = c[3]; v.tanggal = c[4]; v.mulai = LocalDate.parse(c[5], DMY);
                    v.selesai = LocalDate.parse(c[6], DMY); v.alamat = c[7]; v.keterangan = c[8];
                    for (String s : c[9].split(";")) {
                        String[] p = s.split("\\|", -1);
                        Verifier w = new Verifier();
                        w.nip = p[0]; w.status = p[1]; w.date = p[2]; w.alasan = "-".equals(p[3]) ? "" : p[3];
                        v.verif.add(w);
                    }
                    leaves.add(v);
                    lastCuti++;
                    break;
                }
                case "sppd": {
                    Sppd s = new Sppd();
                    s.id = sppds.size() + 1; s.rab = c[1]; s.nomor = c[2]; s.tanggal = c[3]; s.pejabat = c[4]; s.leader = c[5];
                    s.angkut = c[6]; s.kota = c[7]; s.propinsi = c[8]; s.berangkat = LocalDate.parse(c[9], DMY);
                    s.pulang = LocalDate.parse(c[10], DMY); s.perihal = c[11]; s.isi = c[12]; s.kepentingan = c[13];
                    s.keterangan = "-".equals(c[14]) ? "" : c[14];
                    sppds.add(s);
                    break;
                }
                case "sppd_peserta": sppd(c[1]).peserta.add(c[2]); break;
                case "biaya": {
                    Sppd s = sppd(c[1]);
                    s.terima = new int[6];
                    s.realisasi = new int[6];
                    for (int i = 0; i < 6; i++) s.terima[i] = s.realisasi[i] = Integer.parseInt(c[2 + i]);
                    s.realisasi[1] = Integer.parseInt(c[8]);
                    s.realisasi[4] = Integer.parseInt(c[9]);
                    break;
                }
                case "jenis_dokumen": jenisDokumen.add(c[1]); break;
                case "dokumentasi": {
                    Sppd s = sppd(c[1]);
                    Doc d = new Doc();
                    d.title = c[2]; d.lat = Double.parseDouble(c[3]); d.lon = Double.parseDouble(c[4]);
                    d.date = c[5]; d.jenis = Integer.parseInt(c[6]); d.keterangan = c[7];
                    write("file/kegiatan/" + s.id + "/" + d.title, content(d.title, c[8]));
                    s.docs.add(d);
                    break;
                }
                case "notula": {
                    Notula n = new Notula();
                    n.id = notulas.size() + 1; n.nomor = c[1]; n.keyId = c[2]; n.tanggal = c[3]; n.leader = c[4]; n.jenis = c[5];
                    n.tempat = c[6]; n.materi = c[7]; n.keterangan = c[8]; n.peserta = list(c[9]);
                    notulas.add(n);
                    break;
                }
                case "notula_isi": notula(c[1]).isi.computeIfAbsent(c[2], k -> new ArrayList<>()).add(c[3]); break;
                case "notula_foto": {
                    Notula n = notula(c[1]);
                    n.foto.add(new String[]{c[2], c[3]});
                    write("file/notula/" + n.id + "/" + c[2], image(c[4], ext(c[2])));
                    break;
                }
                case "notula_verifikasi": notula(c[1]).verif.put(c[2], c[3]); break;
                case "siwo": {
                    Siwo s = new Siwo();
                    s.id = siwos.size() + 1; s.nomor = c[1];
                    siwos.add(s);
                    break;
                }
                case "siwo_foto": {
                    Siwo s = siwo(c[1]);
                    s.foto.add(c[2]);
                    write("file/siwo/" + s.id + "/" + c[2], image(c[3], ext(c[2])));
                    break;
                }
                case "absensi": absensi.put(c[1], new String[]{c[2], c[3], c[4], c[5]}); break;
                default: throw new IllegalArgumentException("seed: unknown record " + c[0]);
            }
        }
    }

    private static List<String> list(String s) {
        List<String> out = new ArrayList<>();
        for (String p : s.split(",")) if (!p.trim().isEmpty() && !"-".equals(p.trim())) out.add(p.trim());
        return out;
    }

    private Sppd sppd(String rab) { for (Sppd s : sppds) if (s.rab.equals(rab)) return s; return null; }
    private Notula notula(String nomor) { for (Notula n : notulas) if (n.nomor.equals(nomor)) return n; return null; }
    private Siwo siwo(String nomor) { for (Siwo s : siwos) if (s.nomor.equals(nomor)) return s; return null; }

    private Letter findLetter(String keyId) { for (Letter l : letters) if (l.keyId.equals(keyId)) return l; return null; }

    private Recipient recipient(Letter l, String nip) {
        if (l != null) for (Recipient r : l.to) if (r.nip.equals(nip)) return r;
        return null;
    }

    private Draft draft(String keyId) { for (Draft d : drafts) if (d.keyId.equals(keyId)) return d; return null; }

    // ---- files ----
    private void write(String rel, byte[] b) throws IOException {
        Path p = inside(root, rel);
        if (p == null) throw new IOException("bad path " + rel);
        Files.createDirectories(p.getParent());
        Files.write(p, b);
    }

    static String ext(String name) {
        int i = name.lastIndexOf('.');
        return i < 0 ? "" : name.substring(i + 1).toLowerCase(Locale.ROOT);
    }

    static byte[] content(String name, String spec) throws IOException {
        switch (ext(name)) {
            case "jpg": case "jpeg": case "png": return image(spec, ext(name));
            case "pdf": return pdf(spec);
            case "apk": {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (ZipOutputStream z = new ZipOutputStream(out)) {
                    z.putNextEntry(new ZipEntry("README.txt"));
                    z.write(spec.getBytes(StandardCharsets.UTF_8));
                    z.closeEntry();
                }
                return out.toByteArray();
            }
            default: return spec.getBytes(StandardCharsets.UTF_8);
        }
    }

    /** A 64x64 image of one colour (RRGGBB) as JPEG or PNG. */
    static byte[] image(String rgb, String ext) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int c = Integer.parseInt(rgb, 16);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, c);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png".equals(ext) ? "png" : "jpg", out);
        return out.toByteArray();
    }

    /** A one-page PDF showing one line of text. */
    static byte[] pdf(String text) {
        String t = text.replaceAll("[^ -~]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String stream = "BT /F1 12 Tf 50 780 Td (" + t + ") Tj ET";
        String[] obj = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < obj.length; i++) {
            xref.append(String.format("%010d 00000 n \n", sb.length()));
            sb.append(i + 1).append(" 0 obj\n").append(obj[i]).append("\nendobj\n");
        }
        int start = sb.length();
        sb.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private Attachment attach(String keyId, String filename, String uploader, String date, byte[] b) throws IOException {
        String dir = "surat/" + keyId;
        write("attachment/" + dir + "/" + filename, b);
        attachments.removeIf(a -> a.keyId.equals(keyId) && a.filename.equals(filename));
        Attachment a = new Attachment();
        a.id = ++lastAttachment; a.keyId = keyId; a.filename = filename; a.filetype = ext(filename); a.uploader = uploader;
        a.uploaddate = date; a.dir = dir; a.kb = (b.length + 1023) / 1024;
        attachments.add(a);
        return a;
    }

    private List<Attachment> attachmentsOf(String keyId) {
        List<Attachment> out = new ArrayList<>();
        for (Attachment a : attachments) if (a.keyId.equals(keyId)) out.add(a);
        return out;
    }

    // ---- helpers ----
    static String now() { return LocalDateTime.now().format(STAMP); }

    static String bulan(LocalDate d) { return BULAN[d.getMonthValue() - 1].substring(0, 3) + " " + d.getYear(); }

    static String panjang(LocalDate d) { return d.getDayOfMonth() + " " + BULAN[d.getMonthValue() - 1] + " " + d.getYear(); }

    static String two(int n) { return String.format("%02d", n); }

    private String nama(String nip) { User u = users.get(nip); return u == null ? nip : u.nama; }

    private String jabatan(String nip) { User u = users.get(nip); return u == null ? "" : u.jabatan; }

    /** The letter's link as recipient x gets it: a minutes link ends in x's NIP. */
    private String link(Letter l, Recipient x, String base) {
        String s = l.link.contains(NOTULEN) ? l.link.substring(0, l.link.lastIndexOf('/') + 1) + x.nip : l.link;
        return s.startsWith("/") ? base + s : s;
    }

    private static byte[] base64(String s) { return Base64.getDecoder().decode(s); }

    private static boolean has(String keyword, String... texts) {
        if (keyword.isEmpty()) return true;
        for (String t : texts) if (t != null && t.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT))) return true;
        return false;
    }

    private static long num(String s) {
        try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    /** The NIPs of known users in a penerima field such as [{"nip":"10002"},{"key_id":"..","nip":"10003"}]. */
    private List<String> recipients(String json) {
        List<String> out = new ArrayList<>();
        Matcher m = NIP.matcher(json);
        while (m.find()) if (users.containsKey(m.group(1)) && !out.contains(m.group(1))) out.add(m.group(1));
        return out;
    }

    /** Stores a letter and delivers it: each recipient gets a new uniqe_id. */
    private Letter letter(String keyId, String sender, String jenis, String nomor, String perihal, String isi, String memo,
                          String link, List<String> to) {
        Letter l = new Letter();
        l.keyId = keyId; l.sender = sender; l.jenis = jenis; l.nomor = nomor; l.tanggal = now(); l.perihal = perihal;
        l.isi = isi; l.memo = memo; l.link = link;
        for (String nip : to) {
            Recipient r = new Recipient();
            r.nip = nip; r.uniqe = ++lastUniqe;
            l.to.add(r);
        }
        letters.add(l);
        return l;
    }

    private String newNomor(String kode) {
        return String.format("%03d/%s/%d", ++lastNomor, kode, LocalDate.now().getYear());
    }

    static Map<String, Object> o(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> resp(Object... kv) { return o("response", o(kv)); }

    // ---- JSON writer ----
    static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        json(sb, v);
        return sb.toString();
    }

    static void json(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                json(sb, String.valueOf(e.getKey()));
                sb.append(':');
                json(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof Collection) {
            sb.append('[');
            boolean first = true;
            for (Object e : (Collection<?>) v) {
                if (!first) sb.append(',');
                first = false;
                json(sb, e);
            }
            sb.append(']');
        } else {
            sb.append('"');
            for (char ch : v.toString().toCharArray()) {
                switch (ch) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                        else sb.append(ch);
                }
            }
            sb.append('"');
        }
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- session ----
    private Object login(Req r) {
        User u = users.get(r.get("username"));
        if (u == null || !u.password.equals(r.f.get("password"))) {
            return resp("success", "0", "message", "NIP atau password salah");
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, u.nip);
        return resp("success", "1", "nip", u.nip, "nama", u.nama, "nama_jabatan", u.jabatan, "kode_jabatan", u.kode,
                "email", u.email, "bagian", u.bagian, "session", session);
    }

    private Object logOutNew(Req r) {
        String nip = r.get("username");
        if (!users.containsKey(nip)) return resp("success", "0", "message", "Pengguna tidak dikenal");
        sessions.values().removeIf(nip::equals);
        return resp("success", "1");
    }

    private List<Object> belumTerbaca(String nip) {
        List<Object> out = new ArrayList<>();
        for (Letter l : letters) {
            Recipient x = recipient(l, nip);
            if (x != null && "0".equals(x.dibaca) && "0".equals(x.tglRespon)) out.add(o("key_id", l.keyId));
        }
        return out;
    }

    private Object cekAppVersiBaru(Req r) {
        if (version.equals(r.get("app_ver"))) return resp("updated", "0", "belumTerbaca", belumTerbaca(r.get("username")));
        return resp("updated", "1", "link", r.base + FILE + "apk/" + apkName, "name", apkName);
    }

    // ---- letters ----
    private Map<String, Object> row(Letter l, String other, boolean withStatus, Recipient x, String base) {
        User u = users.get(other);
        Map<String, Object> m = o("key_id", l.keyId, "uniqe_id", String.valueOf(x.uniqe), "username", other,
                "full_name", u == null ? other : u.nama, "position_code_desc", u == null ? "" : u.jabatan,
                "tanggal", l.tanggal, "jenis", l.jenis, "nomor", l.nomor, "perihal", l.perihal, "isi", l.isi,
                "memo", l.memo, "lampiran", String.valueOf(attachmentsOf(l.keyId).size()));
        if (withStatus) {
            m.put("status", "0".equals(x.dibaca) ? "0" : "1");
            m.put("link", link(l, x, base));
        }
        return m;
    }

    private Object getAllInbox(Req r) {
        String nip = r.get("username");
        long after = num(r.get("uniqe_id"));
        List<Object[]> rows = new ArrayList<>();
        for (Letter l : letters) {
            Recipient x = recipient(l, nip);
            if (x != null && x.uniqe > after) rows.add(new Object[]{x.uniqe, l, x});
        }
        rows.sort(Comparator.comparingLong(a -> (Long) a[0]));
        List<Object> data = new ArrayList<>();
        for (Object[] a : rows) {
            Letter l = (Letter) a[1];
            Map<String, Object> m = row(l, l.sender, true, (Recipient) a[2], r.base);
            List<Object> files = new ArrayList<>();
            for (Attachment t : attachmentsOf(l.keyId)) {
                files.add(o("dir", t.dir.replace('/', '_'), "key_id", l.keyId, "filename", t.filename, "filetype", t.filetype,
                        "filesize", t.kb, "uploaddate", t.uploaddate, "full_name", nama(t.uploader)));
            }
            m.put("dataLampiran", files);
            data.add(m);
        }
        return resp("dataInbox", data, "belumTerbaca", belumTerbaca(nip));
    }

    private Object getInbox(Req r) {
        String nip = r.get("username");
        List<Object> out = new ArrayList<>();
        for (Letter l : letters) {
            Recipient x = recipient(l, nip);
            if (x == null || !"0".equals(x.dibaca)) continue;
            if (!has(r.get("keyword"), l.perihal, l.isi, l.nomor, l.jenis, nama(l.sender))) continue;
            out.add(row(l, l.sender, false, x, r.base));
        }
        return out;
    }

    private Object saveInbox(Req r) {
        String nip = r.get("username");
        long after = num(r.get("last_date"));
        List<Object> out = new ArrayList<>();
        for (Letter l : letters) {
            Recipient x = recipient(l, nip);
            if (x != null && x.uniqe > after) out.add(row(l, l.sender, true, x, r.base));
        }
        return out;
    }

    private Object setTanggalRespon(Req r) {
        Recipient x = recipient(findLetter(r.get("key_id")), r.get("nip"));
        if (x == null) return resp("success", "0", "message", "Surat tidak ditemukan");
        if ("0".equals(x.tglRespon)) x.tglRespon = now();
        return resp("success", "1", "tanggal", x.tglRespon, "dibaca", x.dibaca);
    }

    private Object tandaiTerbaca(Req r) {
        Recipient x = recipient(findLetter(r.get("key_id")), r.get("nip"));
        if (x == null) return resp("success", "0", "message", "Surat tidak ditemukan");
        markRead(x);
        return resp("success", "1");
    }

    private static void markRead(Recipient x) {
        if ("0".equals(x.tglRespon)) x.tglRespon = now();
        x.dibaca = "1";
    }

    private Object getLampiranMail(Req r) {
        List<Object> out = new ArrayList<>();
        for (Attachment a : attachmentsOf(r.get("key_id"))) {
            out.add(o("id", String.valueOf(a.id), "filesize", String.valueOf(a.kb), "filename", a.filename, "filetype", a.filetype,
                    "uploaddate", a.uploaddate, "full_name", nama(a.uploader), "dir", a.dir));
        }
        return out;
    }

    private Object getAllOutbox(Req r) {
        String nip = r.get("username");
        long after = num(r.get("uniqe_id"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Letter l : letters) {
            if (!l.sender.equals(nip)) continue;
            for (Recipient x : l.to) if (x.uniqe > after) out.add(row(l, x.nip, false, x, r.base));
        }
        out.sort(Comparator.comparingLong(m -> Long.parseLong((String) m.get("uniqe_id"))));
        return out;
    }

    private Object kirimEoffice(Req r) {
        String nip = r.get("username"), keyId = r.get("key_id");
        if (findLetter(keyId) != null) return resp("success", "0", "message", "Surat sudah terkirim");
        List<String> to = recipients(r.get("penerima"));
        String kode = r.get("jenis");
        if ("1".equals(r.get("kirim"))) {
            drafts.remove(draft(keyId));
            letter(keyId, nip, jenisSurat.getOrDefault(kode, kode), newNomor(kode), r.get("perihal"), r.get("isi"),
                    r.get("memo"), "0", to);
            return resp("success", "1", "message", "Surat terkirim");
        }
        Draft d = draft(keyId);
        if (d == null) {
            d = new Draft();
            d.keyId = keyId; d.owner = nip;
            drafts.add(d);
        }
        d.jenis = kode; d.tanggal = now(); d.perihal = r.get("perihal"); d.isi = r.get("isi");
        d.memo = r.get("memo"); d.to = to;
        return resp("success", "1", "message", "Draft tersimpan");
    }

    private Object editEoffice(Req r) {
        String nip = r.get("username");
        Draft d = draft(r.get("key_id"));
        if (d == null) return resp("success", "0", "message", "Draft tidak ditemukan");
        List<String> to = recipients(r.get("penerima"));
        d.perihal = r.get("perihal"); d.isi = r.get("isi"); d.memo = r.get("memo"); d.to = to; d.tanggal = now();
        if ("1".equals(r.get("kirim"))) {
            drafts.remove(d);
            letter(d.keyId, nip, jenisSurat.getOrDefault(d.jenis, d.jenis), newNomor(d.jenis), d.perihal, d.isi, d.memo, "0", to);
            return resp("success", "1", "message", "Surat terkirim");
        }
        return resp("success", "1", "message", "Draft tersimpan");
    }

    private Object hapusDraft(Req r) {
        Draft d = draft(r.get("key_id"));
        if (d == null) return resp("success", "0", "message", "Draft tidak ditemukan");
        drafts.remove(d);
        attachments.removeIf(a -> a.keyId.equals(d.keyId));
        return resp("success", "1", "message", "Draft dihapus");
    }

    private Object getDraft(Req r) {
        String nip = r.get("username");
        List<Object> out = new ArrayList<>();
        for (int i = drafts.size() - 1; i >= 0; i--) {
            Draft d = drafts.get(i);
            if (!d.owner.equals(nip)) continue;
            List<String> names = new ArrayList<>();
            List<Object> jp = new ArrayList<>();
            for (String p : d.to) { names.add(nama(p)); jp.add(o("key_id", d.keyId, "nip", p)); }
            String penerima = names.isEmpty() ? "-" : String.join(", ", names);
            if (!has(r.get("keyword"), d.perihal, d.isi, d.memo, penerima)) continue;
            List<Object> jl = new ArrayList<>();
            List<Attachment> files = attachmentsOf(d.keyId);
            for (Attachment a : files) {
                jl.add(o("filename", a.filename, "filetype", a.filetype, "filesize", a.kb, "uploaddate", a.uploaddate,
                        "full_name", nama(a.uploader)));
            }
            out.add(o("key_id", d.keyId, "tanggal", d.tanggal, "jenis", jenisSurat.getOrDefault(d.jenis, d.jenis), "nomor", "-",
                    "perihal", d.perihal, "isi", d.isi, "memo", d.memo, "lampiran", String.valueOf(files.size()),
                    "penerima", penerima, "jsonPenerima", jp, "jsonLampiran", jl));
        }
        return out;
    }

    private Object uploadFileToFolder(Req r) throws IOException {
        Attachment a = attach(r.get("key_id"), r.get("namaFile"), r.get("nip"), now(), base64(r.get("images")));
        a.kb = Integer.parseInt(r.get("fileSize"));
        return resp("success", "1");
    }

    private Object kirimBalasan(Req r) {
        String nip = r.get("username"), newKey = r.get("new_key_id");
        Letter orig = findLetter(r.get("key_id"));
        Recipient x = recipient(orig, nip);
        if (x == null || findLetter(newKey) != null) return resp("success", "0", "message", "Surat tidak ditemukan");
        if ("0".equals(x.tglRespon)) x.tglRespon = now();
        letter(newKey, nip, orig.jenis, orig.nomor, "Re : " + orig.perihal, r.get("catatan"),
                "Balasan surat nomor " + orig.nomor, "0", Collections.singletonList(orig.sender));
        return resp("success", "1", "message", "Balasan terkirim");
    }

    private Object teruskanSurat(Req r) {
        String nip = r.get("nip"), newKey = r.get("new_key_id");
        Letter orig = findLetter(r.get("key_id"));
        List<String> to = recipients(r.get("penerima"));
        if (orig == null || findLetter(newKey) != null) return resp("success", "0", "message", "Surat tidak ditemukan");
        letter(newKey, nip, orig.jenis, orig.nomor, "Fw : " + orig.perihal, orig.isi, r.get("catatan"), orig.link, to);
        for (Attachment a : attachmentsOf(orig.keyId)) {
            Attachment c = new Attachment();
            c.id = ++lastAttachment; c.keyId = newKey; c.filename = a.filename; c.filetype = a.filetype; c.uploader = a.uploader;
            c.uploaddate = a.uploaddate; c.dir = a.dir; c.kb = a.kb;
            attachments.add(c);
        }
        Recipient x = recipient(orig, nip);
        if (x != null) markRead(x);
        return resp("success", "1", "message", "Surat diteruskan");
    }

    private Object kirimLokasi(Req r) {
        locations.add(new String[]{r.get("nip"), r.get("lat"), r.get("lon"), now()});
        return resp("success", "1");
    }

    private Object verifikasiSuratKPINew(Req r) {
        String nip = r.get("username");
        Letter l = findLetter(r.get("id"));
        Recipient x = recipient(l, nip);
        if (x == null) return resp("status", "0", "message", "Surat KPI tidak ditemukan");
        for (String[] v : kpiVerifications) {
            if (v[0].equals(l.keyId) && v[1].equals(nip)) return resp("status", "1", "message", "KPI sudah diverifikasi pada " + v[2]);
        }
        kpiVerifications.add(new String[]{l.keyId, nip, now()});
        markRead(x);
        return resp("status", "1", "message", "Verifikasi KPI berhasil disimpan");
    }

    // ---- work orders (SIWO) ----
    private Object getLampiranSiwo(Req r) {
        List<Object> out = new ArrayList<>();
        Siwo s = siwo(r.get("nomor"));
        if (s != null) {
            for (int i = 0; i < s.foto.size(); i++) {
                String f = s.foto.get(i);
                out.add(o("id", String.valueOf(i + 1), "filename", f, "path", s.id + "/" + f, "dir", r.base + FILE + "siwo/"));
            }
        }
        return out;
    }

    private Object kirimNilai(Req r) {
        Siwo s = siwo(r.get("nomor"));
        if (s == null) return resp("success", "0", "message", "Penilaian gagal");
        s.nilai.add(new String[]{r.get("nilai"), r.get("komentar"), r.get("key_id"), now()});
        Letter l = findLetter(r.get("key_id"));
        if (l != null) for (Recipient x : l.to) markRead(x);
        return resp("success", "1", "message", "Terima kasih atas penilaian anda");
    }

    // ---- leave ----
    private int days(Leave v) { return (int) ChronoUnit.DAYS.between(v.mulai, v.selesai) + 1; }

    private static boolean rejected(Leave v) {
        for (Verifier w : v.verif) if (!"0".equals(w.date) && "0".equals(w.status)) return true;
        return false;
    }

    private int taken(String nip, String cutiId) {
        int n = takenBefore.getOrDefault(nip + "/" + cutiId, 0);
        for (Leave v : leaves) if (v.nip.equals(nip) && v.cutiId.equals(cutiId) && !rejected(v)) n += days(v);
        return n;
    }

    private Object getSuratIzin(Req r) {
        String nip = r.get("username");
        User u = users.get(nip);
        List<Object> rows = new ArrayList<>();
        for (int i = leaves.size() - 1; i >= 0; i--) {
            Leave v = leaves.get(i);
            if (!v.nip.equals(nip)) continue;
            List<Object> ver = new ArrayList<>();
            String last = v.verif.isEmpty() ? nip : v.verif.get(0).nip;
            for (Verifier w : v.verif) {
                ver.add(o("nip", w.nip, "nama_lengkap", nama(w.nip), "keterangan", jabatan(w.nip), "alasan", w.alasan,
                        "verifikasi_date", w.date, "status", w.status));
                if (!"0".equals(w.date)) last = w.nip;
            }
            LeaveType t = leaveTypes.get(v.cutiId);
            rows.add(o("nomor", v.nomor, "periode", String.valueOf(v.mulai.getYear()), "tanggal", v.tanggal,
                    "tgl_mulai", two(v.mulai.getDayOfMonth()), "bln_mulai", bulan(v.mulai),
                    "tgl_selesai", two(v.selesai.getDayOfMonth()), "bln_selesai", bulan(v.selesai),
                    "alamat_cuti", v.alamat, "keterangan", v.keterangan, "jenis_ijin", t == null ? v.cutiId : t.nama,
                    "lastVerif", last, "jsonVerifikator", ver, "jumlahVerifikator", String.valueOf(ver.size())));
        }
        List<Object> types = new ArrayList<>();
        for (LeaveType t : leaveTypes.values()) {
            types.add(o("cuti_id", t.id, "jumlah", String.valueOf(t.jumlah), "keterangan", t.nama, "diambil", String.valueOf(taken(nip, t.id))));
        }
        return resp("hasilJson", rows, "jsonJenisCuti", types, "alamatPegawai", u == null ? "" : u.alamat);
    }

    private Object sisaCuti(Req r) {
        User u = users.get(r.get("nip"));
        LeaveType t = leaveTypes.get(r.get("ijin_id"));
        if (u == null || t == null) return resp("success", "0", "message", "Jenis cuti tidak dikenal");
        if (t.jumlah == 0) {
            return resp("success", "2", "message", t.nama + " tidak dibatasi jumlah hari", "alamat", u.alamat, "no_hp", u.hp);
        }
        return resp("success", "1", "sisa", String.valueOf(t.jumlah - taken(u.nip, t.id)), "alamat", u.alamat, "no_hp", u.hp);
    }

    private Object addCutiNew(Req r) throws IOException {
        User u = users.get(r.get("nip"));
        LeaveType t = leaveTypes.get(r.get("ijin_id"));
        if (u == null || t == null) return resp("success", "0", "msg", "Jenis cuti tidak dikenal");
        LocalDate mulai, selesai;
        try {
            mulai = LocalDate.parse(r.get("tanggal_mulai"), DMY);
            selesai = LocalDate.parse(r.get("tanggal_selesai"), DMY);
        } catch (Exception e) {
            return resp("success", "0", "msg", "Format tanggal harus dd-MM-yyyy");
        }
        if (selesai.isBefore(mulai)) return resp("success", "0", "msg", "Tanggal selesai sebelum tanggal mulai");
        Leave v = new Leave();
        v.nip = u.nip; v.cutiId = t.id; v.tanggal = now(); v.mulai = mulai; v.selesai = selesai; v.alamat = r.get("alamat");
        v.keterangan = r.get("keterangan");
        int sisa = t.jumlah - taken(u.nip, t.id);
        if (t.jumlah > 0 && days(v) > sisa) return resp("success", "0", "msg", "Sisa " + t.nama + " tidak mencukupi (" + sisa + " hari)");
        do {
            v.nomor = String.format("CUTI/%d/%04d", LocalDate.now().getYear(), ++lastCuti);
        } while (leave(v.nomor) != null);
        if (!"0".equals(r.get("foto"))) write("file/cuti/" + lastCuti + ".jpg", base64(r.get("foto")));
        for (String p : u.verifikator) {
            Verifier w = new Verifier();
            w.nip = p; w.status = "0"; w.date = "0"; w.alasan = "";
            v.verif.add(w);
        }
        leaves.add(v);
        return resp("success", "1", "msg", "Pengajuan cuti tersimpan dengan nomor " + v.nomor);
    }

    private Leave leave(String nomor) { for (Leave v : leaves) if (v.nomor.equals(nomor)) return v; return null; }

    private Object deleteCuti(Req r) {
        Leave v = leave(r.get("nomor"));
        if (v == null) return resp("success", "0", "msg", "Pengajuan cuti tidak ditemukan");
        leaves.remove(v);
        return resp("success", "1", "msg", "Pengajuan cuti " + v.nomor + " dihapus");
    }

    // ---- travel orders (SPPD) ----
    private Object getSppd(Req r) {
        String nip = r.get("username");
        List<Object> out = new ArrayList<>();
        for (Sppd s : sppds) {
            if (!s.peserta.contains(nip) && !s.leader.equals(nip) && !s.pejabat.equals(nip)) continue;
            if (!has(r.get("keyword"), s.rab, s.nomor, s.perihal, s.kota, s.propinsi, s.kepentingan)) continue;
            out.add(o("id_angkut", s.angkut, "username", s.leader, "full_name", nama(s.leader), "nomor_rab", s.rab,
                    "tgl", s.tanggal, "tgl_berangkat", two(s.berangkat.getDayOfMonth()), "bln_berangkat", bulan(s.berangkat),
                    "tgl_pulang", two(s.pulang.getDayOfMonth()), "bln_pulang", bulan(s.pulang), "kota", s.kota,
                    "propinsi", s.propinsi, "nomor", s.nomor, "perihal", s.perihal, "isi", s.isi, "tujuan", s.kepentingan,
                    "peserta", s.peserta.size() + " Peserta"));
        }
        return out;
    }

    private Object getDetailSppd(Req r) {
        Sppd s = sppd(r.get("nomor"));
        if (s == null) return o("success", "0", "message", "SPPD tidak ditemukan");
        List<Object> peserta = new ArrayList<>();
        for (String p : s.peserta) peserta.add(o("nama", nama(p), "jabatan", jabatan(p), "nip", p));
        int a = (int) num(s.angkut);
        return resp("noRab", s.rab, "nipPejabat", s.pejabat, "leader", s.leader, "namaPejabat", nama(s.pejabat),
                "pejabat", jabatan(s.pejabat), "lama", (ChronoUnit.DAYS.between(s.berangkat, s.pulang) + 1) + " Hari",
                "tglMulai", panjang(s.berangkat), "tglPulang", panjang(s.pulang),
                "angkut", a > 0 && a < ANGKUT.length ? ANGKUT[a] : "Lainnya", "tujuan", s.kota + ", " + s.propinsi,
                "kepentingan", s.kepentingan, "keterangan", s.keterangan, "nama_leader", nama(s.leader),
                "jabatan_leader", jabatan(s.leader), "peserta", peserta, "jPeserta", peserta.size(),
                "realisasiKegiatan", String.valueOf(s.docs.size()), "realisasiBiaya", s.terima == null ? "0" : "1");
    }

    private List<Object> docs(Sppd s, String base) {
        List<Object> out = new ArrayList<>();
        for (Doc d : s.docs) {
            out.add(o("lat", d.lat, "lon", d.lon, "date", d.date, "title", d.title, "keterangan", d.keterangan,
                    "image", base + FILE + "kegiatan/" + s.id + "/" + d.title, "jenis", String.valueOf(d.jenis),
                    "namaJenis", d.jenis >= 0 && d.jenis < jenisDokumen.size() ? jenisDokumen.get(d.jenis) : ""));
        }
        return out;
    }

    private List<Object> jenisDokumenList() {
        List<Object> out = new ArrayList<>();
        for (String n : jenisDokumen) out.add(o("nama", n));
        return out;
    }

    private Object getFileKegiatan(Req r) {
        Sppd s = sppd(r.get("nomor"));
        if (s == null) return resp("status", "0", "message", "SPPD tidak ditemukan");
        return resp("status", "1", "dataLampiran", docs(s, r.base), "jenis", jenisDokumenList());
    }

    private Object saveFileKegiatan(Req r) throws IOException {
        Sppd s = sppd(r.get("nomor"));
        String name = r.get("filename");
        if (s == null) return resp("status", "0", "message", "Berkas gagal disimpan");
        String title = name;
        for (int i = 2; doc(s, title) != null; i++) title = i + "_" + name;
        Doc d = new Doc();
        d.title = title; d.lat = Double.parseDouble(r.get("lat")); d.lon = Double.parseDouble(r.get("lon")); d.date = now();
        d.keterangan = r.get("content"); d.jenis = (int) num(r.get("jenis"));
        write("file/kegiatan/" + s.id + "/" + title, base64(r.get("file")));
        s.docs.add(d);
        return resp("status", "1", "dataLampiran", docs(s, r.base));
    }

    private Doc doc(Sppd s, String title) { for (Doc d : s.docs) if (d.title.equals(title)) return d; return null; }

    private Object updateFileKegiatan(Req r) {
        Sppd s = sppd(r.get("nomor"));
        Doc d = s == null ? null : doc(s, r.get("filename"));
        if (d == null) return resp("status", "0", "message", "Berkas tidak ditemukan");
        d.keterangan = r.get("keterangan");
        d.jenis = (int) num(r.get("jenis"));
        return resp("status", "1", "dataLampiran", docs(s, r.base));
    }

    private Object deleteFileKegiatan(Req r) throws IOException {
        Sppd s = sppd(r.get("nomor"));
        Doc d = s == null ? null : doc(s, r.get("filename"));
        if (d == null) return resp("status", "0", "message", "Berkas tidak ditemukan");
        s.docs.remove(d);
        Files.deleteIfExists(root.resolve("file/kegiatan/" + s.id + "/" + d.title));
        return resp("status", "1", "dataLampiran", docs(s, r.base));
    }

    private Map<String, Object> biaya(Sppd s) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < 6; i++) m.put("terima" + (i + 1), s.terima[i]);
        for (int i = 0; i < 6; i++) m.put("realisasi" + (i + 1), s.realisasi[i]);
        return o("response", m);
    }

    private Object getRealisasiBiaya(Req r) {
        Sppd s = sppd(r.get("nomor"));
        if (s == null || s.terima == null) return resp("status", "0", "message", "Rincian biaya SPPD belum tersedia");
        return resp("status", "1", "realisasiBiaya", biaya(s));
    }

    private Object saveRealisasiBiaya(Req r) {
        Sppd s = sppd(r.get("nomor"));
        if (s == null || s.terima == null) return resp("status", "0", "message", "Rincian biaya SPPD belum tersedia");
        int[] v = new int[6];
        for (int i = 0; i < 6; i++) {
            String x = r.get("realisasi" + (i + 1));
            if (!x.matches("\\d+")) return resp("status", "0", "message", "Nilai realisasi harus angka");
            v[i] = Integer.parseInt(x);
        }
        s.realisasi = v;
        return resp("status", "1", "realisasiBiaya", biaya(s));
    }

    // ---- minutes (notula) ----
    private Object getNotula(Req r) {
        String nip = r.get("username");
        List<Object> out = new ArrayList<>();
        List<Notula> sorted = new ArrayList<>(notulas);
        sorted.sort(Comparator.comparing((Notula n) -> n.tanggal).reversed());
        for (Notula n : sorted) {
            if (!n.peserta.contains(nip) && !n.leader.equals(nip)) continue;
            if (!has(r.get("keyword"), n.nomor, n.materi, n.tempat, nama(n.leader))) continue;
            String v = n.verif.containsKey(nip) ? "Sudah diverifikasi " + n.verif.get(nip) : "Belum diverifikasi";
            out.add(o("is_draft", "0", "nip", n.leader, "tanggal", n.tanggal, "nama_lengkap", nama(n.leader),
                    "keterangan", n.keterangan, "jenis", n.jenis, "key_id", n.keyId, "nomor", n.nomor, "tempat", n.tempat,
                    "materi", n.materi, "foto", String.valueOf(n.foto.size()), "verifikasi", v));
        }
        return out;
    }

    private List<Object> part(Notula n, String part, String key) {
        List<Object> out = new ArrayList<>();
        for (String s : n.isi.getOrDefault(part, Collections.<String>emptyList())) out.add(o(key, s));
        return out;
    }

    private Object getDetailNotula(Req r) {
        Notula n = notula(r.get("nomor"));
        if (n == null) return o("success", "0", "message", "Notulen tidak ditemukan");
        List<Object> foto = new ArrayList<>();
        for (String[] f : n.foto) foto.add(o("path", r.base + FILE + "notula/" + n.id + "/" + f[0], "keterangan", f[1]));
        return resp("pokokBahasan", part(n, "pokok", "pokok"), "tanyaJawab", part(n, "usul", "usul"),
                "getPembukaan", part(n, "pembukaan", "pembukaan"), "kesimpulan", part(n, "kesimpulan", "kesimpulan"), "foto", foto);
    }

    private Object verifyNotulen(String nomor, String nip, Req r) {
        Notula n = notula(nomor);
        if (n == null) return resp("success", "0", "message", "Notulen tidak dapat diverifikasi");
        n.verif.putIfAbsent(nip, now());
        Recipient x = recipient(findLetter(r.get("key_id")), nip);
        if (x != null) markRead(x);
        return resp("success", "1");
    }

    private String notulenPage(String nomor, String nip) {
        Notula n = notula(nomor);
        if (n == null) return null;
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Notulen ")
                .append(html(n.nomor)).append("</title></head><body><h2>").append(html(n.materi)).append("</h2><p>")
                .append(html(n.jenis)).append(" ").append(html(n.nomor)).append("<br>").append(html(n.tanggal)).append(", ")
                .append(html(n.tempat)).append("<br>Pemimpin rapat: ").append(html(nama(n.leader))).append("</p>");
        String[][] parts = {{"pembukaan", "Pembukaan"}, {"pokok", "Pokok Bahasan"}, {"usul", "Tanya Jawab"}, {"kesimpulan", "Kesimpulan"}};
        for (String[] p : parts) {
            b.append("<h3>").append(p[1]).append("</h3><ul>");
            for (String s : n.isi.getOrDefault(p[0], Collections.<String>emptyList())) b.append("<li>").append(html(s)).append("</li>");
            b.append("</ul>");
        }
        b.append("<h3>Peserta</h3><ul>");
        for (String p : n.peserta) {
            b.append("<li>").append(html(nama(p))).append(" - ")
                    .append(n.verif.containsKey(p) ? "diverifikasi " + html(n.verif.get(p)) : "belum diverifikasi").append("</li>");
        }
        b.append("</ul><p>").append(html(nama(nip))).append(": ")
                .append(n.verif.containsKey(nip) ? "sudah memverifikasi notulen ini." : "belum memverifikasi notulen ini.")
                .append("</p></body></html>");
        return b.toString();
    }

    // ---- attendance ----
    private Object getAbsensi(Req r) {
        String[] a = absensi.get(r.get("nip"));
        if (a == null) return resp("success", "0", "message", "Belum ada data absensi hari ini");
        return resp("success", "1", "keterangan", a[0], "jam_datang", a[1],
                "jam_pulang", a[2], "status", a[3]);
    }
}
