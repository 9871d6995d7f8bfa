// Stand-in for the operator's MMS site (moscow.megafon.ru, sendmms.megafon.ru) and the settings host
// (settings.example), which can't be had here: a small working server on this machine's ports 80 and
// 443. stubs/hosts points those names at 127.0.0.1. It keeps sessions, draws captchas, checks sends
// and reports delivery; the settings page is built from the file named by stub.settings.
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A single instance serves every request on both ports, so sessions and captchas created through
 * one server are seen by the other. With no executor set, each server dispatches on its own
 * thread, hence the concurrent maps.
 */
public class OperatorSite implements HttpHandler {
    /**
     * Every HTML page is encoded in this charset, including settings text that handle reads as
     * UTF-8; characters it cannot encode become the charset's replacement byte.
     */
    static final Charset WIN = Charset.forName("windows-1251");
    /**
     * The only TelNumberCod values send accepts, and the same list page offers after its empty
     * option, so the form and the check cannot drift apart.
     */
    static final int[] PREFIXES = {920, 921, 922, 923, 924, 925, 926, 927, 928, 929, 930, 931, 932, 933, 934, 935, 936, 937, 938, 939};
    /** How long after sending a message counts as delivered. */
    static final long DELIVERY_MS = 3000;
    /**
     * Indexed by month number minus one: date() maps month 12 to MONTHS[11].
     */
    static final String[] MONTHS = {"\u044f\u043d\u0432\u0430\u0440\u044f", "\u0444\u0435\u0432\u0440\u0430\u043b\u044f",
            "\u043c\u0430\u0440\u0442\u0430", "\u0430\u043f\u0440\u0435\u043b\u044f", "\u043c\u0430\u044f",
            "\u0438\u044e\u043d\u044f", "\u0438\u044e\u043b\u044f", "\u0430\u0432\u0433\u0443\u0441\u0442\u0430",
            "\u0441\u0435\u043d\u0442\u044f\u0431\u0440\u044f", "\u043e\u043a\u0442\u044f\u0431\u0440\u044f",
            "\u043d\u043e\u044f\u0431\u0440\u044f", "\u0434\u0435\u043a\u0430\u0431\u0440\u044f"};

    /**
     * Per-visitor state. captchaNum is fixed when page creates the session. recipient, sentAt and
     * size stay unset until a send passes every check, and a later successful send overwrites
     * them.
     */
    static class Session {
        String captchaNum;
        String recipient;
        long sentAt;
        int size;
    }

    /**
     * Session id, the cookie value, to session; page adds one entry per load and nothing removes
     * any.
     */
    final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    /**
     * Six-digit captcha number to its five-digit code, shared by all sessions and read by captcha,
     * send and code.
     */
    final Map<String, String> captchas = new ConcurrentHashMap<String, String>();
    final Random random = new Random();
    /**
     * start sets it only on the call that opens the servers; when start returns early it is left
     * as it was.
     */
    static OperatorSite running;

    /** The code of captcha num, as a person reads it off the picture (for tests). */
    public static String code(String num) {
        // Null when num was never issued by page.
        return running.captchas.get(num);
    }

    /** Starts the site once for the whole JVM (Robolectric loads this class again in each sandbox). */
    public static synchronized void start() throws Exception {
        // A system property, unlike a static field, is shared by every copy of this class the
        // sandboxes load, so only the first call binds the ports and later calls return at once.
        if (System.getProperty("stub.site") != null)
            return;
        OperatorSite site = running = new OperatorSite();
        // Binding fails with an IOException if the port cannot be taken; a backlog of 0 means the
        // system default.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", site);
        http.start();
        String pass = System.getProperty("javax.net.ssl.trustStorePassword");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The server's key is loaded from the file named as the JVM's trust store, with the same
        // password, so clients in this JVM that use the default trust settings accept the
        // certificate it presents.
        keys.load(new FileInputStream(System.getProperty("javax.net.ssl.trustStore")), pass.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", site);
        https.start();
        // Set last, so an exception anywhere above leaves it unset.
        System.setProperty("stub.site", "started");
    }

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // Null when the URI has no query; the status test below calls equals on the literal, so a
        // null query simply falls through.
        String query = ex.getRequestURI().getQuery();
        try {
            // Paths are tested before the query, so view=status selects the status view on any
            // path the first three tests miss, /index.html included. A /captcha/ path yields the
            // text from its ninth character up to its first dot: /captcha/123456.png gives 123456.
            // A path with no dot throws, which the catch turns into a 500.
            if (path.startsWith("/help/info/message"))
                page(ex);
            else if (path.startsWith("/captcha/"))
                captcha(ex, path.substring(9, path.indexOf('.')));
            else if (path.equals("/action.phtml"))
                send(ex);
            else if ("view=status".equals(query))
                status(ex);
            else if (path.equals("/index.html"))
                html(ex, "<div id=\"mmsmeg\">" + new String(Files.readAllBytes(
                        Paths.get(System.getProperty("stub.settings", "stubs/settings.txt"))), StandardCharsets.UTF_8) + "</div>");
            else
                answer(ex, 404, "text/plain", "not found".getBytes());
        } catch (RuntimeException e) {
            // Only unchecked exceptions become a 500 carrying the exception text; an IOException,
            // such as a missing settings file, propagates out of handle.
            answer(ex, 500, "text/plain", String.valueOf(e).getBytes());
        }
    }

    void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The exact byte count is sent as Content-Length before the body is written; HttpExchange
        // would switch to chunked output for a length of 0, which none of these bodies has.
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    void html(HttpExchange ex, String body) throws IOException {
        answer(ex, 200, "text/html; charset=windows-1251", ("<html><head><meta http-equiv=\"Content-Type\" "
                + "content=\"text/html; charset=windows-1251\"></head><body>" + body + "</body></html>").getBytes(WIN));
    }

    Session session(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        // A missing Cookie header is matched as an empty string. The first session= value wins,
        // and an id not in sessions gives null just like no cookie.
        Matcher m = Pattern.compile("session=(\\w+)").matcher(cookie == null ? "" : cookie);
        return m.find() ? sessions.get(m.group(1)) : null;
    }

    /** The message page: a new session, and a new captcha with its own code. */
    void page(HttpExchange ex) throws IOException {
        // Masking with Long.MAX_VALUE clears the sign bit, so the id is 1 to 16 lowercase hex
        // digits, all word characters that the pattern in session matches in full.
        String id = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        Session s = new Session();
        // 100000 + nextInt(900000) spans 100000 to 999999, always six digits; the code below spans
        // 10000 to 99999, always five.
        s.captchaNum = String.valueOf(100000 + random.nextInt(900000));
        // A number already in captchas gets a new code, which then also applies to the older
        // session holding that number.
        captchas.put(s.captchaNum, String.valueOf(10000 + random.nextInt(90000)));
        sessions.put(id, s);
        // path=/ makes the cookie come back on the send and status requests too.
        ex.getResponseHeaders().add("Set-Cookie", "session=" + id + "; path=/");
        // The empty first option submits TelNumberCod as an empty string, which send rejects as an
        // unserved code.
        StringBuilder options = new StringBuilder("<option value=\"\">---</option>");
        for (int p : PREFIXES)
            options.append("<option value=\"").append(p).append("\">").append(p).append("</option>");
        // The field names posted here, CapthaNum spelled as it is, and the multipart encoding are
        // exactly what send parses; the picture URL carries the number that captcha looks up.
        html(ex, "<form action=\"https://sendmms.megafon.ru/action.phtml\" method=\"post\" enctype=\"multipart/form-data\">"
                + "<input type=\"image\" src=\"/captcha/" + s.captchaNum + ".png\">"
                + "<input type=\"hidden\" name=\"CapthaNum\" value=\"" + s.captchaNum + "\">"
                + "Номер: 7 <select name=\"TelNumberCod\">" + options + "</select>"
                + "<input name=\"TelNumberNum\" maxlength=\"7\"> Тема: <input name=\"Subject\">"
                + " Текст: <textarea name=\"Text\"></textarea> Файл: <input type=\"file\" name=\"File\">"
                + " Код с картинки: <input name=\"captcha\"> <input type=\"submit\" value=\"Отправить\"></form>");
    }

    /** The captcha's code drawn as a picture. */
    void captcha(HttpExchange ex, String num) throws IOException {
        // Only numbers issued by page have a code; any other number gives 404.
        String code = captchas.get(num);
        if (code == null) {
            answer(ex, 404, "text/plain", "no captcha".getBytes());
            return;
        }
        // A 120 by 40 white image; the code is drawn in 26-point bold starting 14 pixels in, with
        // its baseline 30 pixels down.
        BufferedImage img = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 40);
        g.setColor(new Color(0x1A237E));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
        g.drawString(code, 14, 30);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        answer(ex, 200, "image/png", png.toByteArray());
    }

    /** The send action: multipart fields checked against the session; errmsg per fault, or sucmsg. */
    void send(HttpExchange ex) throws IOException {
        // Without a known session nothing is parsed and the request body is left unread.
        Session s = session(ex);
        if (s == null) {
            html(ex, "<div class=\"errmsg\">Сессия устарела, обновите страницу</div>");
            return;
        }
        Map<String, String> form = new HashMap<String, String>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        // ISO-8859-1 maps each byte to one char, so binary file data survives and the File value's
        // length equals its byte count.
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        // Everything up to boundary= is dropped, so a header ending in boundary=XyZ gives XyZ. A
        // header without boundary= is left whole, and a missing header gives an empty boundary, so
        // the split is on bare dashes.
        String boundary = type == null ? "" : type.replaceAll(".*boundary=", "");
        // The split yields the preamble, one piece per field and a closing piece. The first and
        // last have no blank line after headers and are skipped below.
        for (String part : body.split("--" + Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"(\\w+)\"").matcher(part);
            // A value runs from after the blank line to two chars before the piece's end, which
            // drops the CRLF ahead of the next delimiter: headers, CRLF CRLF, 12345, CRLF gives
            // 12345. A repeated name keeps its last value.
            if (head > 0 && name.find())
                form.put(name.group(1), part.substring(head + 4, part.length() - 2));
        }
        // Missing fields read as empty strings, which then fail their checks.
        String cod = form.getOrDefault("TelNumberCod", "");
        String num = form.getOrDefault("TelNumberNum", "");
        StringBuilder errors = new StringBuilder();
        // The hidden number must be this session's and the typed code must match its code; a
        // missing captcha field compares as empty and fails. Every check runs, so each failing one
        // adds its own errmsg div.
        if (!s.captchaNum.equals(form.get("CapthaNum")) || !form.getOrDefault("captcha", "").equals(captchas.get(s.captchaNum)))
            errors.append("<div class=\"errmsg\">Неверно введен код с картинки</div>");
        boolean known = false;
        // Exact string match: 925 passes, while 0925 or an empty value fails and the message then
        // shows the submitted text.
        for (int p : PREFIXES)
            known |= String.valueOf(p).equals(cod);
        if (!known)
            errors.append("<div class=\"errmsg\">Код ").append(cod).append(" не обслуживается</div>");
        // Exactly seven ASCII digits; \d in Java matches only 0 to 9 by default.
        if (!num.matches("\\d{7}"))
            errors.append("<div class=\"errmsg\">Номер набран не полностью</div>");
        // An empty or missing File part fails; any non-empty content passes, whatever its type.
        if (form.getOrDefault("File", "").isEmpty())
            errors.append("<div class=\"errmsg\">Не выбран файл</div>");
        // Errors leave the session unchanged, so a previous successful send still shows in status.
        if (errors.length() > 0) {
            html(ex, errors.toString());
            return;
        }
        // Code 925 and number 1234567 give 79251234567.
        s.recipient = "7" + cod + num;
        // Starts the delivery clock that status compares with DELIVERY_MS. The captcha stays
        // valid, so the same session can send again and replace these values.
        s.sentAt = System.currentTimeMillis();
        s.size = form.get("File").length();
        html(ex, "<div class=\"sucmsg\">Сообщение отправлено на номер " + s.recipient + "</div>");
    }

    /** "16 декабря 2026 в 10:15", as the site writes dates. */
    static String date(long time) {
        Date d = new Date(time);
        // Day without a leading zero, then the month name picked by the numeric month, then year
        // and 24-hour time, all in the JVM's default time zone; month 3 picks MONTHS[2]. New
        // formatters on each call mean the handler threads share none.
        return new SimpleDateFormat("d").format(d) + " " + MONTHS[Integer.parseInt(new SimpleDateFormat("M").format(d)) - 1]
                + new SimpleDateFormat(" yyyy \u0432 HH:mm").format(d);
    }

    /** The status view of the session's message: waiting until DELIVERY_MS after sending, then delivered. */
    void status(HttpExchange ex) throws IOException {
        Session s = session(ex);
        // A session that loaded the page but never sent successfully has no recipient and gets the
        // same not-found answer as no session at all.
        if (s == null || s.recipient == null) {
            html(ex, "<div class=\"errmsg\">Сообщение не найдено</div>");
            return;
        }
        // Sent at t, a request at t+2999 ms shows waiting with an empty receive time. At t+3000 ms
        // or later it shows delivered, and the receive time is sentAt plus DELIVERY_MS rather than
        // the time of the request.
        boolean delivered = System.currentTimeMillis() - s.sentAt >= DELIVERY_MS;
        // Size is rounded up to whole kilobytes: 1 byte gives 1, 1024 gives 1, 1025 gives 2.
        html(ex, "<div class=\"info\">\u0421\u0442\u0430\u0442\u0443\u0441 \u0434\u043e\u0441\u0442\u0430\u0432\u043a\u0438 "
                + "\u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f&mdash;"
                + "Номер \u043f\u043e\u043b\u0443\u0447\u0430\u0442\u0435\u043b\u044f: " + s.recipient
                + "&nbsp;\u0412\u0440\u0435\u043c\u044f \u043d\u0430\u043f\u0438\u0441\u0430\u043d\u0438\u044f: " + date(s.sentAt)
                + "&nbsp;\u0421\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435 \u0434\u043e\u0441\u0442\u0430\u0432\u043a\u0438: "
                + (delivered ? "доставлено" : "ожидает доставки")
                + "&nbsp;\u0412\u0440\u0435\u043c\u044f \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u044f: "
                + (delivered ? date(s.sentAt + DELIVERY_MS) : "")
                + "&nbsp;Размер MMS: " + (s.size + 1023) / 1024 + " КБ</div>");
    }
}
