// Payment gateway stand-in for the wallet MIDlet: answers ServerRequestThread and UpdateCheckThread on loopback (JDK only).
//
// Run from the repository root:
//   java stubs/gateway/Gateway.java <port> <start-balance> [jar-file] [catalog-file]
// The MIDlet's JVM reaches it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
// The jar may also be given as -Dgateway.jar=..., the catalogue as -Dgateway.catalog=...
// (default stubs/gateway/catalog.txt). All state is kept in memory while it runs.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public class Gateway {

    static class Agent {
        String phone, md5, code;
        boolean active;
        long balance;
        List<Pay> pays = new ArrayList<>();
    }

    static class Pay {
        long trn, id, amount, toAmount, time;
        int provider, result;
        String service, account, comment = "", pickup = "";
    }

    static class Bill {
        long id, trmId, amount, time;
        String from, to, comment;
        int status = 50; // 50 waiting, 60 paid, 150 rejected
    }

    // The MIDlet's FormatUtil shows dates at GMT+1; the reports use the same days.
    static final ZoneOffset ZONE = ZoneOffset.ofHours(1);
    static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    static final SecureRandom RANDOM = new SecureRandom();

    static long startBalance;
    static String jarPath;
    static File catalogFile;
    static long catalogStamp = Long.MIN_VALUE;
    static String configId = "";
    static List<String[]> catalog = new ArrayList<>();
    static Map<String, Agent> agents = new HashMap<>();
    static List<Bill> bills = new ArrayList<>();
    static long nextId = 1;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        startBalance = kop(args[1]);
        jarPath = args.length > 2 ? args[2] : System.getProperty("gateway.jar");
        catalogFile = new File(args.length > 3 ? args[3]
                : System.getProperty("gateway.catalog", "stubs/gateway/catalog.txt"));
        loadCatalog();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", Gateway::handle);
        server.start();
        System.out.println("gateway on 127.0.0.1:" + port + ", configuration-id " + configId);
    }

    // ---- HTTP ----

    static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.endsWith("/getsize.php")) {
                File jar = jarPath == null ? null : new File(jarPath);
                System.out.println("getsize.php");
                if (jar != null && jar.isFile()) {
                    ex.getResponseHeaders().set("File-size", Long.toString(jar.length()));
                    ex.sendResponseHeaders(200, -1);
                } else {
                    ex.sendResponseHeaders(404, -1);
                }
            } else if (path.endsWith("/term2/xmlutf.jsp")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                byte[] out = answer(body).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                ex.sendResponseHeaders(200, out.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(out);
                }
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    static String answer(String body) {
        loadCatalog();
        try {
            Element req;
            Agent agent = null;
            if (body.startsWith("Phone")) {
                int nl = body.indexOf('\n');
                agent = agents.get(body.substring(5, nl).trim());
                if (agent == null || !agent.active) return reply(298, "");
                req = decrypt(agent, body.substring(nl + 1).trim());
                if (req == null || !agent.phone.equals(text(child(req, "terminal-id")))
                        || !agent.md5.equals(extra(req, "password-md5"))) {
                    System.out.println("request from " + agent.phone + " does not decrypt -> 150");
                    return reply(150, "");
                }
            } else {
                req = parse(body);
            }
            int type = Integer.parseInt(text(child(req, "request-type")));
            // 120 and 110 are sent with request-type 20 and 10.
            if (type == 20 && "1".equals(extra(req, "forAccept"))) type = 120;
            if (type == 10 && child(req, "status") != null) type = 110;
            if (agent == null && type != 20 && type != 120) return reply(150, ""); // the others come encrypted
            return dispatch(type, agent, req);
        } catch (Exception e) {
            e.printStackTrace();
            return reply(300, "");
        }
    }

    static String dispatch(int type, Agent a, Element req) {
        String r;
        switch (type) {
            case 20: r = register(extra(req, "phone"), extra(req, "password-md5")); break;
            case 120: r = confirm(extra(req, "phone"), extra(req, "password-md5"), extra(req, "acceptCode")); break;
            case 17: r = reply(0, catalogXml()); break;
            case 10: r = pay(a, req); break;
            case 110: r = statuses(a, req); break;
            case 3: r = balance(a, req); break;
            case 8: r = dayReport(a, req); break;
            case 31: r = received(a, req); break;
            case 30: r = issueBill(a, req); break;
            case 28: r = incomingBills(a, req); break;
            case 29: r = answerBill(a, req); break;
            case 33: r = billStatuses(a, req); break;
            case 27: r = banks(extra(req, "level"), extra(req, "filter")); break;
            case 34: r = wallets(); break;
            default: r = reply(300, "");
        }
        System.out.println("request " + type + " from " + (a != null ? a.phone : extra(req, "phone"))
                + " -> " + r.substring(r.indexOf("<result-code>") + 13, r.indexOf("</result-code>")));
        return r;
    }

    static String reply(int code, String body) {
        return "<response><result-code>" + code + "</result-code><configuration-id>" + configId
                + "</configuration-id>" + body + "</response>";
    }

    // ---- registration ----

    static String register(String phone, String password) {
        Agent a = agents.get(phone);
        if (a != null && a.active) return reply(299, "");
        a = new Agent();
        a.phone = phone;
        a.md5 = md5Hex(password); // the MIDlet keeps the MD5 hex of the password once confirmed
        a.code = String.format("%04d", RANDOM.nextInt(10000));
        a.balance = startBalance;
        agents.put(phone, a);
        System.out.println("SMS to " + phone + ": confirmation code " + a.code);
        return reply(0, "");
    }

    static String confirm(String phone, String password, String code) {
        Agent a = agents.get(phone);
        if (a == null) return reply(318, "");
        if (!a.md5.equals(md5Hex(password))) return reply(150, "");
        if (!a.code.equals(code)) return reply(297, "");
        a.active = true;
        return reply(0, "");
    }

    // ---- payments ----

    static String pay(Agent a, Element req) {
        String tpin = extra(req, "tpin");
        StringBuilder b = new StringBuilder("<auth>");
        for (Element p : children(child(req, "auth"), "payment")) {
            long trn = Long.parseLong(text(child(p, "transaction-number")));
            Pay x = find(a, trn);
            if (x == null) {
                Element from = child(p, "from"), to = child(p, "to");
                x = new Pay();
                x.trn = trn;
                x.service = text(child(from, "service-id"));
                x.amount = kop(text(child(from, "amount")));
                x.toAmount = kop(text(child(to, "amount")));
                x.provider = Integer.parseInt(text(child(to, "service-id")));
                x.account = text(child(to, "account-number"));
                x.comment = extra(p, "comment");
                Agent dest = x.provider == 99 ? agents.get(digits(x.account)) : null; // the form sends "(916)123-45-67"
                int code = walletCheck(x.service, tpin);
                if (code == 0 && row("provider", x.provider) == null) code = 130;
                else if (code == 0 && (x.amount <= 0 || x.toAmount <= 0)) code = 241;
                else if (code == 0 && x.provider == 99 && (dest == null || !dest.active || dest == a)) code = 298;
                else if (code == 0 && a.balance < x.amount) code = 220;
                if (code == 0) {
                    a.balance -= x.amount;
                    if (dest != null) dest.balance += x.toAmount;
                    if (x.provider == 501) x.pickup = String.format("%08d", RANDOM.nextInt(100000000));
                }
                x.result = code;
                record(a, x);
                System.out.println("  payment " + trn + " of " + a.phone + ": " + money(x.amount) + " to " + x.provider
                        + "/" + x.account + " -> " + code + ", balance " + money(a.balance));
            }
            b.append(paymentTag(x, true));
        }
        return reply(0, b + "</auth>");
    }

    static String statuses(Agent a, Element req) {
        StringBuilder b = new StringBuilder("<status>");
        for (Element p : children(child(req, "status"), "payment")) {
            long trn = Long.parseLong(text(child(p, "transaction-number")));
            Pay x = find(a, trn);
            if (x != null) b.append(paymentTag(x, true));
            else b.append("<payment transaction-number=\"" + trn
                    + "\" result-code=\"216\" status=\"160\" final-status=\"true\"/>");
        }
        return reply(0, b + "</status>");
    }

    static String paymentTag(Pay x, boolean close) {
        return "<payment transaction-number=\"" + x.trn + "\" result-code=\"" + x.result + "\" status=\""
                + (x.result == 0 ? 60 : 160) + "\" final-status=\"true\""
                + (x.provider == 501 ? " code=\"" + x.pickup + "\"" : "") + (close ? "/>" : ">");
    }

    static String balance(Agent a, Element req) {
        int code = walletCheck(text(child(child(req, "from"), "service-id")), extra(req, "tpin"));
        if (code != 0) return reply(code, "");
        return reply(0, "<extra name=\"BALANCE\">" + money(a.balance) + "</extra>");
    }

    // a wallet with a TPIN in the catalogue must be given that TPIN (the MIDlet sends it as a number)
    static int walletCheck(String service, String tpin) {
        String[] w = row("wallet", Integer.parseInt(service));
        if (w == null) return 133;
        if (w[3].isEmpty()) return 0;
        try {
            return Integer.parseInt(w[3]) == Integer.parseInt(tpin) ? 0 : 243;
        } catch (NumberFormatException e) {
            return 243;
        }
    }

    static String dayReport(Agent a, Element req) {
        long[] span = span(extra(req, "date-from"), extra(req, "date-to"));
        StringBuilder b = new StringBuilder("<report>");
        for (Pay x : a.pays) {
            if (x.result != 0 || !within(x.time, span)) continue;
            b.append(paymentTag(x, false))
                    .append("<transaction-number>").append(x.trn).append("</transaction-number>")
                    .append("<from><service-id>").append(esc(x.service)).append("</service-id><amount>")
                    .append(money(x.amount)).append("</amount></from>")
                    .append("<to><service-id>").append(x.provider).append("</service-id><account-number>")
                    .append(esc(x.account)).append("</account-number><amount>").append(money(x.toAmount))
                    .append("</amount></to><txn-date>").append(when(x.time)).append("</txn-date></payment>");
        }
        return reply(0, b + "</report>");
    }

    static String digits(String account) {
        return account.replaceAll("\\D", "");
    }

    static String received(Agent a, Element req) {
        long[] span = span(extra(req, "date-from"), extra(req, "date-to"));
        StringBuilder b = new StringBuilder("<payments-list>");
        for (Agent s : agents.values()) {
            for (Pay x : s.pays) {
                if (x.result != 0 || x.provider != 99 || !a.phone.equals(digits(x.account)) || !within(x.time, span)) continue;
                b.append("<payment><txn-id>").append(x.id).append("</txn-id><from-agt>").append(s.phone)
                        .append("</from-agt><to-amount>").append(money(x.toAmount)).append("</to-amount>");
                if (!x.comment.isEmpty()) b.append("<comment>").append(esc(x.comment)).append("</comment>");
                b.append("<txn-date>").append(when(x.time)).append("</txn-date></payment>");
            }
        }
        return reply(0, b + "</payments-list>");
    }

    static Pay find(Agent a, long trn) {
        for (Pay x : a.pays) if (x.trn == trn) return x;
        return null;
    }

    static void record(Agent a, Pay x) {
        x.id = nextId++;
        x.time = System.currentTimeMillis();
        a.pays.add(x);
    }

    // ---- bills ----

    static String issueBill(Agent a, Element req) {
        Bill bill = new Bill();
        bill.from = a.phone;
        bill.to = extra(req, "to-account");
        bill.amount = kop(extra(req, "amount"));
        bill.comment = extra(req, "comment");
        bill.trmId = Long.parseLong(extra(req, "trm-id"));
        Agent to = agents.get(bill.to);
        if (to == null || !to.active || to == a) return reply(298, "");
        if (bill.amount <= 0) return reply(241, "");
        bill.id = nextId++;
        bill.time = System.currentTimeMillis();
        bills.add(bill);
        if ("1".equals(extra(req, "ALARM_SMS")))
            System.out.println("SMS to " + bill.to + ": bill " + bill.id + " from " + bill.from + " for " + money(bill.amount));
        return reply(0, "");
    }

    static String incomingBills(Agent a, Element req) {
        long[] span = span(extra(req, "from"), extra(req, "to"));
        StringBuilder b = new StringBuilder("<account-list>");
        for (Bill x : bills) {
            if (!a.phone.equals(x.to) || !within(x.time, span)) continue;
            b.append("<account><id>").append(x.id).append("</id><term-ransaction>").append(x.trmId)
                    .append("</term-ransaction><amount>").append(money(x.amount)).append("</amount><bill-date>")
                    .append(when(x.time)).append("</bill-date>");
            if (!x.comment.isEmpty()) b.append("<comment>").append(esc(x.comment)).append("</comment>");
            b.append("<status>").append(x.status).append("</status><from><trm-id>").append(x.from)
                    .append("</trm-id></from></account>");
        }
        return reply(0, b + "</account-list>");
    }

    static String answerBill(Agent a, Element req) {
        long id = Long.parseLong(extra(req, "bill-id"));
        Bill bill = null;
        for (Bill x : bills) if (x.id == id && a.phone.equals(x.to)) bill = x;
        if (bill == null) return reply(300, "");
        if (bill.status != 50) return reply(10, "");
        if (!"accept".equals(extra(req, "status"))) {
            bill.status = 150;
            return reply(0, "");
        }
        if (a.balance < bill.amount) return reply(220, "");
        Pay x = new Pay();
        x.trn = nextId; // the MIDlet has no number of its own for a paid bill
        x.service = "7";
        x.amount = x.toAmount = bill.amount;
        x.provider = 99;
        x.account = bill.from;
        x.comment = bill.comment;
        record(a, x);
        a.balance -= bill.amount;
        agents.get(bill.from).balance += bill.amount;
        bill.status = 60;
        return reply(0, "");
    }

    static String billStatuses(Agent a, Element req) {
        StringBuilder b = new StringBuilder("<bills-list>");
        for (Element e : children(child(req, "bills-list"), "bill")) {
            long trm = Long.parseLong(e.getAttribute("id"));
            for (Bill x : bills)
                if (x.trmId == trm && a.phone.equals(x.from))
                    b.append("<bill id=\"").append(trm).append("\" status=\"").append(x.status).append("\"/>");
        }
        return reply(0, b + "</bills-list>");
    }

    // ---- catalogue ----

    static String banks(String level, String filter) {
        StringBuilder b = new StringBuilder("<item-list>");
        for (String[] r : catalog)
            if (r[0].equals("bank") && r[1].equals(level) && r[2].equals(filter))
                b.append("<item id=\"").append(esc(r[3])).append("\" name=\"").append(esc(r[4])).append("\"/>");
        return reply(0, b + "</item-list>");
    }

    static String wallets() {
        StringBuilder b = new StringBuilder("<w-list>");
        for (String[] r : catalog)
            if (r[0].equals("wallet"))
                b.append("<w id=\"").append(esc(r[1])).append("\" name=\"").append(esc(r[2])).append("\"/>");
        return reply(0, b + "</w-list>");
    }

    static String catalogXml() {
        StringBuilder b = new StringBuilder("<providers>");
        groupXml(b, "0");
        b.append("</providers><fields>");
        List<String> done = new ArrayList<>();
        for (String[] r : catalog) {
            if (!r[0].equals("field") || done.contains(r[1])) continue;
            done.add(r[1]);
            b.append("<prvfgrp id=\"").append(r[1]).append("\">");
            for (String[] f : catalog)
                if (f[0].equals("field") && f[1].equals(r[1]))
                    b.append("<field fn=\"").append(esc(f[2])).append("\" fm=\"").append(esc(f[3]))
                            .append("\" ft=\"").append(esc(f[5])).append("\" fl=\"").append(f[4]).append("\"/>");
            b.append("</prvfgrp>");
        }
        return b + "</fields>";
    }

    static void groupXml(StringBuilder b, String parent) {
        for (String[] r : catalog) {
            if (r[0].equals("group") && r[2].equals(parent)) {
                b.append("<prvgrp id=\"").append(r[1]).append("\" name=\"").append(esc(r[4]))
                        .append("\" pos=\"").append(r[3]).append("\">");
                groupXml(b, r[1]);
                b.append("</prvgrp>");
            } else if (r[0].equals("provider") && r[2].equals(parent)) {
                String tag = r[7].isEmpty() ? "prv" : "prvpin"; // prvpin: fixed sum
                b.append("<").append(tag).append(" pid=\"").append(r[1]).append("\" pn=\"").append(esc(r[5]))
                        .append("\" pos=\"").append(r[3]).append("\" com=\"").append(esc(r[6])).append("\"");
                if (!r[8].isEmpty()) b.append(" c=\"").append(esc(r[8])).append("\"");
                b.append("><fgrp>").append(r[4]).append("</fgrp>");
                if (!r[7].isEmpty()) b.append("<sum>").append(r[7]).append("</sum>");
                b.append("</").append(tag).append(">");
            }
        }
    }

    static String[] row(String kind, int id) {
        for (String[] r : catalog) if (r[0].equals(kind) && r[1].equals(Integer.toString(id))) return r;
        return null;
    }

    // re-read when the file changes; the configuration-id is the file's CRC32
    static void loadCatalog() {
        if (catalogFile.lastModified() == catalogStamp) return;
        try {
            byte[] data = Files.readAllBytes(catalogFile.toPath());
            List<String[]> rows = new ArrayList<>();
            for (String line : new String(data, StandardCharsets.UTF_8).split("\r?\n")) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] r = java.util.Arrays.copyOf(line.split("\\|", -1), 9);
                for (int i = 0; i < r.length; i++) if (r[i] == null) r[i] = "";
                rows.add(r);
            }
            CRC32 crc = new CRC32();
            crc.update(data);
            catalog = rows;
            configId = Long.toString(crc.getValue());
            catalogStamp = catalogFile.lastModified();
            System.out.println("catalogue " + catalogFile + ": " + rows.size() + " rows, configuration-id " + configId);
        } catch (Exception e) {
            throw new RuntimeException("cannot read catalogue " + catalogFile, e);
        }
    }

    // ---- crypto ----

    // MD5 as the MIDlet's hashPin computes it: the first length() bytes of the text, lower-case hex
    static String md5Hex(String s) {
        return hex(md5(s));
    }

    static byte[] md5(String s) {
        try {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(b, 0, Math.min(b.length, s.length()));
            return md.digest();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // key = 8 zero bytes + the 16 bytes of the password MD5, then the first 16 bytes xored with MD5(code)
    static Element decrypt(Agent a, String hexText) {
        try {
            byte[] key = new byte[24];
            System.arraycopy(unhex(a.md5), 0, key, 8, 16);
            byte[] c = md5(a.code);
            for (int i = 0; i < c.length; i++) key[i] ^= c[i];
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
            String plain = new String(cipher.doFinal(unhex(hexText)), StandardCharsets.UTF_8).stripTrailing();
            return parse(plain);
        } catch (Exception e) {
            return null;
        }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        if (s.length() % 2 != 0) throw new IllegalArgumentException("odd hex");
        return b;
    }

    // ---- XML ----

    static Element parse(String xml) throws Exception {
        // the MIDlet does not escape '&' in values
        xml = xml.replaceAll("&(?!(amp|lt|gt|quot|apos|#\\d+|#x[0-9a-fA-F]+);)", "&amp;");
        DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        db.setErrorHandler(new DefaultHandler()); // fails without printing
        Element root = db.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        if (!root.getTagName().equals("request")) throw new IllegalArgumentException("not a request");
        return root;
    }

    static List<Element> children(Element e, String name) {
        List<Element> l = new ArrayList<>();
        if (e == null) return l;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) l.add((Element) n);
        return l;
    }

    static Element child(Element e, String name) {
        List<Element> l = children(e, name);
        return l.isEmpty() ? null : l.get(0);
    }

    static String text(Element e) {
        return e == null ? "" : e.getTextContent().trim();
    }

    // the text of a direct <extra name="..."> child, "" when there is none
    static String extra(Element e, String name) {
        for (Element x : children(e, "extra")) if (x.getAttribute("name").equals(name)) return text(x);
        return "";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- money and dates ----

    static long kop(String s) {
        return new BigDecimal(s.trim()).movePointRight(2).longValue();
    }

    static String money(long k) {
        return (k < 0 ? "-" : "") + Math.abs(k) / 100 + "." + String.format("%02d", Math.abs(k) % 100);
    }

    static String when(long t) {
        return WHEN.format(Instant.ofEpochMilli(t).atOffset(ZONE));
    }

    static final Pattern DATE = Pattern.compile("(\\d+)\\D(\\d+)\\D(\\d+)(?:\\D+(\\d+)\\D(\\d+)\\D(\\d+))?");

    // "d.MM.yyyy" or "dd.MM.yyyy HH:mm:ss"; a bare date spans the whole day
    static long[] span(String from, String to) {
        return new long[] {seconds(from, false), seconds(to, true)};
    }

    static long seconds(String s, boolean end) {
        Matcher m = DATE.matcher(s.trim());
        if (!m.find()) throw new IllegalArgumentException("bad date " + s);
        LocalDateTime t = LocalDateTime.of(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(1)), 0, 0);
        if (m.group(4) != null)
            t = t.withHour(Integer.parseInt(m.group(4))).withMinute(Integer.parseInt(m.group(5)))
                    .withSecond(Integer.parseInt(m.group(6)));
        else if (end) t = t.withHour(23).withMinute(59).withSecond(59);
        return t.toEpochSecond(ZONE);
    }

    static boolean within(long millis, long[] span) {
        long s = millis / 1000;
        return s >= span[0] && s <= span[1];
    }
}
