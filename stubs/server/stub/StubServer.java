// Replacement for the seller's API server, which cannot be had: a small in-process HTTP server on 127.0.0.1
// (com.sun.net.httpserver + org.json) that answers the app's API calls and site pages from stubs/seed.json and
// does the work on that data in memory: auth check, paging and filters, settings, testimonials, feedback,
// orders, cancel, payment confirm with an image captcha, and in-process transactions that finish.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer {
    public static final String USERNAME = "demo";
    public static final String TOKEN = "demo-token";

    /** Methods the app confirms without a captcha (TransactionDetailsActivity.onConfirmPaymentClicked). */
    private static final List<String> DIRECT_BANKS = Arrays.asList(
            "bank_bca", "bank_bni", "bank_danamon", "bank_bri", "bank_mandiri", "bank_jatim", "bank_muamalat");
    private static final Map<String, String> STATUS = new HashMap<>();
    private static final Pattern REQUEST = Pattern.compile("requests\\[([^\\]]+)\\](?:\\[([^\\]]+)\\])?");

    static {
        STATUS.put("success", "Sukses");
        STATUS.put("process", "Sedang Diproses");
        STATUS.put("unpaid", "Menunggu Pembayaran");
        STATUS.put("failed", "Gagal");
        STATUS.put("cancel", "Dibatalkan");
    }

    private final HttpServer http;
    private final JSONObject db;
    private final Random random = new Random();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);

    private StubServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        long now = System.currentTimeMillis();
        try {
            db = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8));
            db.put("captchas", new JSONObject());
            JSONArray list = db.getJSONArray("testimonials");
            for (int i = 0; i < list.length(); i++) {
                JSONObject t = list.getJSONObject(i);
                t.put("timestamp", now / 1000 - t.optLong("hours_ago") * 3600);
            }
            list = db.getJSONArray("transactions");
            for (int i = 0; i < list.length(); i++) {
                JSONObject t = list.getJSONObject(i);
                if (t.has("process_seconds")) t.put("done_at", now + t.getLong("process_seconds") * 1000);
            }
        } catch (Exception e) {
            throw new IOException("stubs/seed.json: " + e.getMessage(), e);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server with fresh seed data; port 0 takes any free port. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    /** The live data (seed.json as changed since start, plus "captchas": key -> code), for tests that look at or adjust it. */
    public JSONObject data() {
        return db;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            Map<String, String> q = params(ex);
            Object r;
            synchronized (this) {
                advance();
                r = route(ex, path, q);
            }
            if (r instanceof JSONObject) {
                send(ex, 200, "application/json; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
            } else if (r instanceof String) {
                send(ex, 200, "text/html; charset=utf-8", ((String) r).getBytes(StandardCharsets.UTF_8));
            } else if (r instanceof byte[]) {
                send(ex, 200, path.startsWith("/images/") ? "image/png" : "application/pdf", (byte[]) r);
            }
        } catch (NoSuchElementException e) {
            send(ex, 404, "text/html; charset=utf-8", page("Halaman tidak ditemukan", "").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            String body = "{\"success\":false,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}";
            send(ex, 500, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object route(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        boolean auth = USERNAME.equals(q.get("auth_username")) && TOKEN.equals(q.get("auth_token"));
        String[] segments = path.split("/");
        if (path.startsWith("/api/v2/")) {
            String name = path.substring(8);
            if (!auth) return fail("Sesi login tidak valid, silakan login kembali");
            switch (name) {
                case "get": return get(q);
                case "order": return order(q);
                case "update-security": return updateSecurity(q);
                case "send-testimonial": return sendTestimonial(q);
                case "send-feedback": return sendFeedback(q);
                case "cancel_transaction": return cancel(q);
                case "autologin":
                    String to = new String(Base64.getMimeDecoder().decode(
                            q.getOrDefault("redirect", "").replace(' ', '+')), StandardCharsets.UTF_8).trim();
                    ex.getResponseHeaders().set("Location", to.isEmpty() ? baseUrl() + "/" : to);
                    send(ex, 302, "text/plain", new byte[0]);
                    return null;
            }
        } else if (segments.length == 5 && segments[1].equals("payment") && segments[3].equals("trx")) {
            return auth ? confirmPayment(segments[2], segments[4], q) : fail("Sesi login tidak valid, silakan login kembali");
        } else if (path.startsWith("/akun/riwayat-transaksi/view")) {
            return viewPage(trx(segments.length > 4 ? segments[4] : q.get("id")));
        } else if (segments.length == 5 && path.startsWith("/akun/riwayat-transaksi/pdf/")) {
            return pdf(trx(segments[4]));
        } else if (segments.length == 5 && segments[1].equals("status-pengiriman") && segments[2].equals("trx")) {
            return deliveryPage(trx(segments[3]), segments[4]);
        } else if (segments.length == 3 && segments[1].equals("page") && db.getJSONObject("pages").has(segments[2])) {
            JSONObject p = db.getJSONObject("pages").getJSONObject(segments[2]);
            return page(p.getString("title"), p.getString("html"));
        } else if (segments.length == 3 && segments[1].equals("images") && segments[2].endsWith(".png")) {
            return image(segments[2]);
        }
        throw new NoSuchElementException(path);
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (part.isEmpty()) continue;
            int i = part.indexOf('=');
            q.put(URLDecoder.decode(i < 0 ? part : part.substring(0, i), "UTF-8"),
                    i < 0 ? "" : URLDecoder.decode(part.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- api/v2/get ----

    private JSONObject get(Map<String, String> q) throws Exception {
        Map<String, Map<String, String>> blocks = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : q.entrySet()) {
            Matcher m = REQUEST.matcher(e.getKey());
            if (!m.matches()) continue;
            if (m.group(2) == null && m.group(1).matches("\\d+")) {
                blocks.computeIfAbsent(e.getValue(), k -> new HashMap<>());
            } else {
                blocks.computeIfAbsent(m.group(1), k -> new HashMap<>())
                        .put(m.group(2) == null ? "" : m.group(2), e.getValue());
            }
        }
        JSONObject r = new JSONObject().put("success", true);
        for (Map.Entry<String, Map<String, String>> e : blocks.entrySet()) {
            r.put(e.getKey(), block(e.getKey(), e.getValue()));
        }
        return r;
    }

    private JSONObject block(String name, Map<String, String> p) throws Exception {
        JSONObject account = db.getJSONObject("account");
        JSONArray list = new JSONArray();
        switch (name) {
            case "config":
                return results(db.getJSONObject("config"));
            case "products":
                return results(db.getJSONArray("products"));
            case "main_page":
                return results(new JSONArray(db.getJSONArray("main_page").toString()
                        .replace("{balance}", rp(account.getLong("balance")))
                        .replace("{name}", account.getString("name"))));
            case "vouchers":
                if (find("products", "id", p.get("product_id")) == null) return fail("Produk tidak ditemukan");
                JSONArray vouchers = db.getJSONArray("vouchers");
                for (int i = 0; i < vouchers.length(); i++) {
                    if (vouchers.getJSONObject(i).getString("product_id").equals(p.get("product_id"))) {
                        list.put(vouchers.getJSONObject(i));
                    }
                }
                return results(list);
            case "vouchers_by_id":
                for (String id : p.getOrDefault("id", "").split("[^0-9]+")) {
                    JSONObject v = find("vouchers", "id", id);
                    if (v != null) list.put(v);
                }
                return results(list);
            case "account":
            case "account_details":
                JSONObject a = new JSONObject();
                for (String key : new String[]{"id", "username", "name", "email", "phone", "balance"}) {
                    a.put(key, account.get(key));
                }
                a.put("balance_str", rp(account.getLong("balance")));
                if (name.equals("account_details")) a.put("security", account.getJSONObject("security"));
                return results(a);
            case "settings":
                return settings(p);
            case "recaptcha_key":
                return new JSONObject().put("result", "");
            case "print_logo":
                return new JSONObject().put("result", db.getJSONObject("config").optBoolean("print_logo", true));
            case "payments":
                return results(db.getJSONArray("payments"));
            case "payment_group":
                JSONObject groups = new JSONObject();
                JSONArray payments = db.getJSONArray("payments");
                for (int i = 0; i < payments.length(); i++) {
                    String group = payments.getJSONObject(i).getString("template");
                    if (!groups.has(group)) groups.put(group, new JSONArray());
                    groups.getJSONArray(group).put(payments.getJSONObject(i).getString("id"));
                }
                return results(groups);
            case "testimonial":
                JSONObject testimonial = find("testimonials", "transaction_id", p.get("transaction_id"));
                return results(testimonial == null ? Boolean.FALSE : new JSONObject()
                        .put("id", testimonial.getInt("id")).put("name", account.getString("name"))
                        .put("phone", account.getString("phone")).put("is_published", testimonial.getBoolean("is_published"))
                        .put("message", testimonial.getString("message")).put("timestamp", testimonial.getLong("timestamp"))
                        .put("date", dateFormat.format(new Date(testimonial.getLong("timestamp") * 1000))));
            case "transaction_details":
                JSONObject trx = find("transactions", "id", p.get("id"));
                if (trx == null) return fail("Transaksi tidak ditemukan");
                return results(transaction(trx, "1".equals(p.get("product_choices_support"))));
            case "transactions":
                return transactions(p);
            case "payment_captcha":
                return captcha(p);
            default:
                return fail("Permintaan tidak dikenal: " + name);
        }
    }

    private JSONObject settings(Map<String, String> p) throws Exception {
        JSONArray items = db.getJSONArray("settings");
        if (!"set".equals(p.get("action"))) return results(items);
        JSONObject item = null;
        for (int i = 0; i < items.length(); i++) {
            JSONArray group = items.get(i) instanceof JSONObject ? items.getJSONObject(i).getJSONArray("items") : new JSONArray();
            for (int j = 0; j < group.length(); j++) {
                if (group.getJSONObject(j).optString("key").equals(p.get("key"))) item = group.getJSONObject(j);
            }
        }
        if (item == null) return fail("Pengaturan tidak ditemukan");
        if (!item.getBoolean("enable")) return fail("Pengaturan ini tidak dapat diubah");
        if (item.optBoolean("pinVerification")
                && !db.getJSONObject("account").getString("pin").equals(p.get("pin"))) {
            return fail("PIN salah");
        }
        String type = item.getString("type");
        String value = p.getOrDefault("value", "");
        if (type.equals("switch") || type.equals("checkbox")) {
            item.put("defaultValue", Boolean.parseBoolean(value));
        } else {
            if (item.has("items")) {
                String options = item.getJSONArray("items").toString();
                for (String v : value.split(",")) {
                    if (!options.contains("\"value\":" + JSONObject.quote(v))) return fail("Pilihan tidak valid");
                }
            }
            item.put("defaultValue", value);
        }
        JSONObject r = ok("Pengaturan berhasil disimpan");
        if ("1".equals(p.get("refresh"))) r.put("results", items);
        return r;
    }

    private JSONObject transactions(Map<String, String> p) throws Exception {
        String from = day(p.get("dari_tanggal"));
        String to = day(p.get("ke_tanggal"));
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = db.getJSONArray("transactions");
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.getJSONObject(i);
            String date = t.getString("date").substring(0, 10);
            if ((given(p, "produk") && !find("vouchers", "id", t.get("voucher_id")).getString("product_id").equals(p.get("produk")))
                    || (given(p, "sid") && !p.get("sid").replace("#", "").trim().equals(String.valueOf(t.getInt("id"))))
                    || (from != null && date.compareTo(from) < 0) || (to != null && date.compareTo(to) > 0)
                    || (given(p, "status") && !t.getString("status").equals(p.get("status")))) {
                continue;
            }
            found.add(t);
        }
        found.sort((a, b) -> {
            int c = b.optString("date").compareTo(a.optString("date"));
            return c != 0 ? c : b.optInt("id") - a.optInt("id");
        });
        int page = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1")));
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * 10; i < Math.min(found.size(), page * 10); i++) {
            results.put(transaction(found.get(i), false));
        }
        return results(results).put("pages", (found.size() + 9) / 10);
    }

    /** A transaction's full JSON, computed from its stored record. */
    private JSONObject transaction(JSONObject t, boolean choices) throws Exception {
        int id = t.getInt("id");
        JSONObject voucher = find("vouchers", "id", t.get("voucher_id"));
        JSONObject product = find("products", "id", voucher.getString("product_id"));
        JSONObject pay = find("payments", "id", t.getString("payment"));
        JSONObject labels = product.getJSONObject("labels");
        JSONObject config = db.getJSONObject("config");
        String code = t.getString("status");
        String date = t.getString("date");
        boolean unpaid = code.equals("unpaid");
        boolean bank = pay.getString("template").equals("bank");
        boolean token = product.getString("id").equals("pln") && voucher.getLong("price") > 0;
        long price = t.optLong("price", voucher.getLong("price"));
        String sn = code.equals("success") && voucher.getLong("price") > 0 ? serial(id, token) : "";
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{"ID Transaksi", "#" + id});
        rows.add(new String[]{"Produk", voucher.getString("name")});
        if (!t.optString("phone").isEmpty()) rows.add(new String[]{labels.optString("phone_number", "Nomor HP"), t.getString("phone")});
        if (!t.optString("customer_id").isEmpty()) rows.add(new String[]{labels.getString("customer_id"), t.getString("customer_id")});
        rows.add(new String[]{"Pembayaran", pay.getString("name")});
        rows.add(new String[]{"Status", STATUS.get(code)});
        JSONArray items = new JSONArray().put(new JSONObject().put("label", "Tanggal").put("value", date));
        JSONArray receiptRows = new JSONArray();
        for (String[] row : rows) {
            items.put(new JSONObject().put("label", row[0]).put("value", row[1]));
            receiptRows.put(new JSONArray(Arrays.asList(row)));
        }
        receiptRows.put(new JSONArray().put("Harga").put("{HARGA}"));
        if (!sn.isEmpty()) items.put(new JSONObject().put("label", token ? "Token" : "SN").put("value", sn));
        JSONObject json = new JSONObject()
                .put("id", id).put("date", date).put("status", STATUS.get(code)).put("status_code", code)
                .put("is_success", code.equals("success")).put("is_unpaid", unpaid)
                .put("is_in_process", code.equals("process"))
                .put("is_reorderable", !unpaid && !code.equals("process") && voucher.getInt("status") == 1)
                .put("product", new JSONObject().put("id", product.getString("id")).put("name", product.getString("name")))
                .put("voucher", new JSONObject().put("id", voucher.getInt("id")).put("name", voucher.getString("name"))
                        .put("image", voucher.getString("image")))
                .put("phone", t.optString("phone")).put("customer_id", t.optString("customer_id"))
                .put("price", price).put("selling_price", t.optLong("selling_price", price))
                .put("payment", new JSONObject().put("method", pay.getString("id")).put("name", pay.getString("name"))
                        .put("logo", pay.optString("logo")).put("amount", rp(price + (bank ? id % 1000 : 0)))
                        .put("deadline", unpaid ? dateFormat.format(new Date(dateFormat.parse(date).getTime() + 86400000L)) : "")
                        .put("bank_account", bank ? pay.getJSONObject("bank_account") : JSONObject.NULL))
                .put("pdf_url", code.equals("success") ? "/akun/riwayat-transaksi/pdf/" + id : "")
                .put("items", items)
                .put("shipping", t.has("shipping") ? t.get("shipping") : JSONObject.NULL)
                .put("pay_product", t.has("pay_product") ? find("vouchers", "id", t.get("pay_product")) : JSONObject.NULL)
                .put("redirect_button", t.has("redirect_button") ? t.get("redirect_button") : JSONObject.NULL)
                .put("share_button", t.has("share_button") ? t.get("share_button") : JSONObject.NULL)
                .put("receipt", new JSONObject()
                        .put("header_text", config.optString("receipt_header")).put("title", product.getString("name"))
                        .put("subtitle", date).put("rows", receiptRows).put("highlight", sn)
                        .put("highlight_label", token ? "TOKEN" : "SN").put("highlight_size", token ? "2wh" : "2h")
                        .put("footer_text", config.optString("receipt_footer")));
        if (choices && t.has("product_choices")) {
            JSONObject c = t.getJSONObject("product_choices");
            JSONArray list = new JSONArray();
            for (int i = 0; i < c.getJSONArray("items").length(); i++) {
                list.put(find("vouchers", "id", c.getJSONArray("items").get(i)));
            }
            json.put("product_choices", new JSONObject().put("title", c.getString("title")).put("items", list));
        }
        return json;
    }

    private JSONObject captcha(Map<String, String> p) throws Exception {
        if (find("payments", "id", p.get("payment")) == null) return fail("Metode pembayaran tidak dikenal");
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 5; i++) code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
        String key = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        db.getJSONObject("captchas").put(key, code.toString());
        BufferedImage image = new BufferedImage(180, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF1F8E9));
        g.fillRect(0, 0, 180, 60);
        g.setStroke(new BasicStroke(2));
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(random.nextInt(0xFFFFFF)));
            g.drawLine(random.nextInt(180), random.nextInt(60), random.nextInt(180), random.nextInt(60));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 32));
        for (int i = 0; i < 5; i++) {
            g.setColor(new Color(random.nextInt(0x80), random.nextInt(0x80), random.nextInt(0x80)));
            g.drawString(String.valueOf(code.charAt(i)), 14 + i * 32, 40 + random.nextInt(10));
        }
        g.dispose();
        return results(new JSONObject()
                .put("token", Base64.getEncoder().encodeToString(("captcha_key:" + key).getBytes(StandardCharsets.UTF_8)))
                .put("captcha", "data:image/png;base64," + Base64.getEncoder().encodeToString(png(image))));
    }

    // ---- other endpoints ----

    private JSONObject order(Map<String, String> q) throws Exception {
        JSONObject voucher = find("vouchers", "id", q.get("voucher_id"));
        if (voucher == null || !voucher.getString("product_id").equals(q.get("product_id"))) return fail("Produk tidak ditemukan");
        if (voucher.getInt("status") != 1) return fail("Produk sedang gangguan, silakan pilih produk lain");
        JSONObject product = find("products", "id", voucher.getString("product_id"));
        JSONObject labels = product.getJSONObject("labels");
        String phone = q.getOrDefault("phone", "").trim();
        String customer = q.getOrDefault("customer_id", "").trim();
        if (product.optBoolean("use_phone_number", true) && phone.isEmpty()) return fail(labels.optString("phone_number", "Nomor HP") + " harus diisi");
        if (labels.has("customer_id") && customer.isEmpty()) return fail(labels.getString("customer_id") + " harus diisi");
        String method = q.getOrDefault("payment", "").isEmpty() ? "balance" : q.get("payment");
        JSONObject pay = find("payments", "id", method);
        if (pay == null || pay.getBoolean("disabled")
                || (product.has("payments") && !product.getJSONArray("payments").toString().contains(JSONObject.quote(method)))) {
            return fail("Metode pembayaran tidak tersedia untuk produk ini");
        }
        JSONObject account = db.getJSONObject("account");
        long price = voucher.getLong("price");
        JSONArray all = db.getJSONArray("transactions");
        int id = 0;
        for (int i = 0; i < all.length(); i++) id = Math.max(id, all.getJSONObject(i).getInt("id"));
        JSONObject t = new JSONObject().put("id", ++id).put("date", dateFormat.format(new Date()))
                .put("voucher_id", voucher.getInt("id")).put("phone", phone).put("customer_id", customer)
                .put("payment", method).put("price", price);
        if (pay.getString("template").equals("balance")) {
            if (account.getLong("balance") < price) return fail("Saldo tidak mencukupi");
            account.put("balance", account.getLong("balance") - price);
            t.put("status", "success");
        } else {
            t.put("status", "unpaid");
        }
        all.put(t);
        return ok("Transaksi #" + id + " berhasil dibuat").put("results", new JSONObject().put("id", id));
    }

    private JSONObject updateSecurity(Map<String, String> q) throws Exception {
        String otp = q.getOrDefault("otp", "");
        if (!Arrays.asList("email", "sms", "none").contains(otp)) return fail("Pilihan OTP tidak valid");
        db.getJSONObject("account").getJSONObject("security").put("otp", otp)
                .put("login_notify", "1".equals(q.get("login_notify")))
                .put("order_verify", "yes".equals(q.get("password_verify")));
        return ok("Pengaturan keamanan berhasil disimpan");
    }

    private JSONObject sendTestimonial(Map<String, String> q) throws Exception {
        JSONObject t = find("transactions", "id", q.get("transaction_id"));
        if (t == null || !t.getString("status").equals("success")) return fail("Testimoni hanya untuk transaksi sukses");
        String message = q.getOrDefault("message", "").trim();
        if (message.length() < 2) return fail("Pesan testimoni terlalu pendek");
        long now = System.currentTimeMillis() / 1000;
        JSONArray all = db.getJSONArray("testimonials");
        JSONObject testimonial = find("testimonials", "transaction_id", t.get("id"));
        if (testimonial == null) {
            testimonial = new JSONObject().put("id", all.length() + 1).put("transaction_id", t.getInt("id"))
                    .put("is_published", false);
            all.put(testimonial);
        } else if (testimonial.getLong("timestamp") + 172800 < now) {
            return fail("Testimoni hanya dapat diubah dalam 48 jam");
        }
        testimonial.put("message", message).put("timestamp", now);
        return ok("Terima kasih, testimoni Anda telah disimpan");
    }

    private JSONObject sendFeedback(Map<String, String> q) throws Exception {
        String message = q.getOrDefault("message", "").trim();
        if (message.isEmpty()) return fail("Pesan tidak boleh kosong");
        JSONArray all = db.getJSONArray("feedback");
        all.put(new JSONObject().put("id", all.length() + 1).put("message", message)
                .put("invoice_id", q.getOrDefault("invoice_id", "0")).put("date", dateFormat.format(new Date())));
        return ok("Pesan Anda telah terkirim, kami akan segera menindaklanjutinya");
    }

    private JSONObject cancel(Map<String, String> q) throws Exception {
        JSONObject t = find("transactions", "id", q.get("id"));
        if (t == null) return fail("Transaksi tidak ditemukan");
        if (!t.getString("status").equals("unpaid")) return fail("Transaksi ini tidak dapat dibatalkan");
        t.put("status", "cancel");
        return ok("Transaksi #" + t.getInt("id") + " berhasil dibatalkan");
    }

    private JSONObject confirmPayment(String method, String id, Map<String, String> q) throws Exception {
        JSONObject t = find("transactions", "id", id);
        if (t == null || !t.getString("payment").equals(method)) return fail("Transaksi tidak ditemukan");
        if (!t.getString("status").equals("unpaid")) return fail("Transaksi tidak sedang menunggu pembayaran");
        if (!DIRECT_BANKS.contains(method)) {
            Object code = db.getJSONObject("captchas").remove(q.getOrDefault("captcha_key", ""));
            if (code == null || !code.toString().equalsIgnoreCase(q.getOrDefault("captcha", "").trim())) return fail("Kode keamanan salah");
        }
        t.put("status", "success");
        return ok("Pembayaran transaksi #" + t.getInt("id") + " berhasil dikonfirmasi");
    }

    // ---- site pages ----

    private String viewPage(JSONObject t) throws Exception {
        if (t == null) throw new NoSuchElementException();
        JSONObject json = transaction(t, false);
        StringBuilder b = new StringBuilder("<table>");
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            b.append("<tr><td>").append(esc(items.getJSONObject(i).getString("label"))).append("</td><td><b>")
                    .append(esc(items.getJSONObject(i).getString("value"))).append("</b></td></tr>");
        }
        b.append("<tr><td>Harga</td><td><b>").append(rp(json.getLong("price"))).append("</b></td></tr></table>");
        JSONObject pay = json.getJSONObject("payment");
        if (json.getBoolean("is_unpaid") && pay.get("bank_account") instanceof JSONObject) {
            b.append("<p>Transfer <b>").append(pay.getString("amount")).append("</b> ke ").append(esc(pay.getString("name")))
                    .append(" ").append(pay.getJSONObject("bank_account").getString("account")).append(" a.n. ")
                    .append(esc(pay.getJSONObject("bank_account").getString("name"))).append(" sebelum ")
                    .append(pay.getString("deadline")).append(".</p>");
        }
        return page("Transaksi #" + json.getInt("id"), b.toString());
    }

    private String deliveryPage(JSONObject t, String awb) throws Exception {
        JSONObject shipping = t == null ? null : t.optJSONObject("shipping");
        if (shipping == null || !shipping.getString("awb_number").equals(awb)) throw new NoSuchElementException();
        JSONObject to = shipping.getJSONObject("destination");
        return page("Status Pengiriman", "<p>" + esc(shipping.getJSONObject("courier").getString("name")) + " - "
                + esc(awb) + "</p><p><b>" + esc(shipping.getString("status")) + "</b></p><p>Dari " + esc(shipping.getJSONObject("origin")
                .getString("city")) + " ke " + esc(to.getString("name")) + ", " + esc(to.getString("address")) + ", "
                + esc(to.getString("district")) + ", " + esc(to.getString("city")) + " " + esc(to.getString("postal_code")) + "</p>");
    }

    /** A one-page PDF receipt (Helvetica text lines). */
    private byte[] pdf(JSONObject t) throws Exception {
        if (t == null || !t.getString("status").equals("success")) throw new NoSuchElementException();
        JSONObject json = transaction(t, false);
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 790 Td 18 TL\n(" + pdfText(json.getJSONObject("receipt").getString("header_text")) + ") '\n");
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            text.append('(').append(pdfText(items.getJSONObject(i).getString("label") + ": " + items.getJSONObject(i).getString("value"))).append(") '\n");
        }
        text.append("(Harga: ").append(rp(json.getLong("price"))).append(") '\nET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A solid placeholder PNG whose colour follows the file name; banners are wide. */
    private static byte[] image(String name) throws IOException {
        boolean banner = name.startsWith("banner");
        BufferedImage image = new BufferedImage(banner ? 600 : 96, banner ? 200 : 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor(Math.floorMod(name.hashCode(), 360) / 360f, 0.6f, 0.8f));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        return png(image);
    }

    // ---- helpers ----

    /** Finishes in-process transactions whose process_seconds have passed. */
    private void advance() throws Exception {
        JSONArray all = db.getJSONArray("transactions");
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.getJSONObject(i);
            if (t.getString("status").equals("process") && t.optLong("done_at") > 0
                    && System.currentTimeMillis() >= t.getLong("done_at")) {
                t.put("status", "success");
            }
        }
    }

    private JSONObject find(String array, String key, Object value) throws Exception {
        JSONArray all = db.getJSONArray(array);
        for (int i = 0; i < all.length(); i++) {
            if (String.valueOf(all.getJSONObject(i).opt(key)).equals(String.valueOf(value))) return all.getJSONObject(i);
        }
        return null;
    }

    private JSONObject trx(String id) throws Exception {
        return find("transactions", "id", id);
    }

    private static JSONObject results(Object value) throws Exception {
        return new JSONObject().put("success", true).put("results", value);
    }

    private static JSONObject ok(String message) throws Exception {
        return new JSONObject().put("success", true).put("message", message);
    }

    private static JSONObject fail(String message) throws Exception {
        return new JSONObject().put("success", false).put("message", message);
    }

    private static boolean given(Map<String, String> p, String key) {
        return p.get(key) != null && !p.get(key).isEmpty();
    }

    /** yyyy-MM-dd from yyyy-MM-dd or dd-MM-yyyy; null when not given. */
    private static String day(String s) {
        if (s == null || s.isEmpty()) return null;
        return s.matches("\\d{2}-\\d{2}-\\d{4}") ? s.substring(6) + "-" + s.substring(3, 5) + "-" + s.substring(0, 2) : s;
    }

    private static String rp(long amount) {
        return "Rp" + String.format(Locale.ROOT, "%,d", amount).replace(',', '.');
    }

    private static String serial(int id, boolean token) {
        String digits = String.format(Locale.ROOT, "%04d%016d", id % 10000, Math.abs(id * 6364136223846793005L % 10000000000000000L));
        return token ? digits.replaceAll("(\\d{4})(?!$)", "$1-") : digits.substring(4);
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String pdfText(String s) {
        return s.replaceAll("[^\\x20-\\x7E]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html lang=\"id\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width, initial-scale=1\"><title>" + esc(title) + "</title></head><body><h3>"
                + esc(title) + "</h3>" + body + "</body></html>";
    }
}
