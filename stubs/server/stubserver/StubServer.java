// Stand-in for the servers the app calls and that can't be reached here: finance.yahoo.com (quotes CSV,
// previous-close page, currency-investing POST), chart.finance.yahoo.com (line chart PNGs) and the news RSS of
// www.google.com and www.google.com.hk. Every answer is computed from the request and the tables under
// stubs/server/data: rates.csv (units per USD now and at the previous close, for every currency of the app)
// and news.tsv (news items per language and currency). stubs/hosts, given to the JVM as -Djdk.net.hosts.file,
// points those names at this server on the loopback address, port 80. setFailing(true) turns every answer
// into HTTP 500. Its state lives in system properties, so copies of this class in other class loaders
// (Robolectric sandboxes) share the one server.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class StubServer {
    private static final String RUNNING = "stubserver.running";
    private static final String FAILING = "stubserver.failing";
    private static final Pattern PREV_CLOSE_PATH = Pattern.compile("/quotes/([^/]+)/view/dv");
    /** Chart path: period label and how far (as a fraction of the rate) the period's start may lie from the previous close. */
    private static final Map<String, Object[]> PERIODS = Map.of("/b", new Object[] {"1d", 0.0}, "/w", new Object[] {"5d", 0.01},
            "/3m", new Object[] {"3m", 0.04}, "/1y", new Object[] {"1y", 0.08}, "/2y", new Object[] {"2y", 0.12},
            "/5y", new Object[] {"5y", 0.2});
    /** Code to {units per USD now, units per USD at the previous close}. */
    private static final Map<String, double[]> RATES = new HashMap<>();
    /** Rows of news.tsv: language, code, hours ago, source, link, title, text. */
    private static final List<String[]> NEWS = new ArrayList<>();

    /** Starts the server once per JVM; later calls (from any class loader) do nothing. */
    public static synchronized void start() {
        if (System.getProperty(RUNNING) != null)
            return;
        System.setProperty("java.awt.headless", "true");
        try {
            Path data = Paths.get(System.getProperty("user.dir"), "stubs", "server", "data");
            for (String line : Files.readAllLines(data.resolve("rates.csv"), StandardCharsets.UTF_8)) {
                String[] f = line.split(",");
                if (!line.startsWith("#"))
                    RATES.put(f[0], new double[] {Double.parseDouble(f[1]), Double.parseDouble(f[2])});
            }
            for (String line : Files.readAllLines(data.resolve("news.tsv"), StandardCharsets.UTF_8))
                if (!line.startsWith("#"))
                    NEWS.add(line.split("\t"));
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
            server.createContext("/", StubServer::handle);
            server.start();
            System.setProperty(RUNNING, "true");
        } catch (IOException e) {
            throw new IllegalStateException("stub server can't start", e);
        }
    }

    /** While on, every request is answered with HTTP 500. */
    public static void setFailing(boolean on) {
        System.setProperty(FAILING, String.valueOf(on));
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join(); // the server's threads do the work; this one waits for ever
    }

    private static void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "text/plain; charset=UTF-8";
        byte[] body;
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = ex.getRequestURI().getPath();
            List<String[]> params = params(ex.getRequestURI().getRawQuery());
            params.addAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            Matcher prevClose = PREV_CLOSE_PATH.matcher(path);
            if (Boolean.getBoolean(FAILING))
                throw new IllegalStateException("failing on purpose");
            else if (host.equals("finance.yahoo.com") && path.equals("/d/quotes.csv"))
                body = quotes(all(params, "s"));
            else if (host.equals("finance.yahoo.com") && prevClose.matches()) {
                type = "text/html; charset=UTF-8";
                body = previousClosePage(prevClose.group(1).split(","));
            } else if (host.equals("finance.yahoo.com") && path.equals("/connection/currency-investing")) {
                type = "application/json";
                body = investing(first(params, "currencyfrInput1"), first(params, "currencyfrInput2"));
            } else if (host.equals("chart.finance.yahoo.com") && PERIODS.containsKey(path) && !params.isEmpty()) {
                type = "image/png";
                String[] p = params.get(0); // /b and /w: s=USDEUR=X; the others: USDEUR=x
                body = chart(p[0].equals("s") ? p[1] : p[0], PERIODS.get(path));
            } else if (host.startsWith("www.google.com") && path.equals("/finance/company_news") && "rss".equals(first(params, "output"))) {
                type = "application/rss+xml; charset=UTF-8";
                String language = host.equals("www.google.com") ? "en" : "zh-CN".equals(first(params, "hl")) ? "zh-CN" : "zh-TW";
                String num = first(params, "num");
                body = news(host, language, String.valueOf(first(params, "q")), num == null ? 20 : Integer.parseInt(num));
            } else
                throw new IllegalArgumentException("no such page: " + host + path);
        } catch (IllegalArgumentException e) {
            status = 404;
            body = e.getMessage().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static List<String[]> params(String raw) {
        List<String[]> retval = new ArrayList<>();
        if (raw != null && !raw.isEmpty())
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                String name = eq < 0 ? part : part.substring(0, eq);
                String value = eq < 0 ? "" : part.substring(eq + 1);
                retval.add(new String[] {URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8)});
            }
        return retval;
    }

    private static List<String> all(List<String[]> params, String name) {
        List<String> retval = new ArrayList<>();
        for (String[] p : params)
            if (p[0].equals(name))
                retval.add(p[1]);
        return retval;
    }

    private static String first(List<String[]> params, String name) {
        List<String> values = all(params, name);
        return values.isEmpty() ? null : values.get(0);
    }

    private static double[] rate(String code) {
        double[] retval = RATES.get(code);
        if (retval == null)
            throw new IllegalArgumentException("unknown currency " + code);
        return retval;
    }

    /** Rate of a symbol such as USDEUR=X (units of EUR per USD); which 0 = now, 1 = previous close. */
    private static double cross(String symbol, int which) {
        String pair = symbol.replaceFirst("(?i)=x$", "");
        if (pair.length() != 6)
            throw new IllegalArgumentException("bad symbol " + symbol);
        return rate(pair.substring(3))[which] / rate(pair.substring(0, 3))[which];
    }

    private static String num(double value) {
        return new BigDecimal(value).round(new MathContext(6)).stripTrailingZeros().toPlainString();
    }

    private static byte[] quotes(List<String> symbols) {
        // Each line's date and time are the moment of the request in New York, unlike the real
        // quotes feed, which gives the last trade's date and time; only the s parameters are read,
        // so every line has the same four fields: symbol, rate, date, time.
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("America/New_York"));
        String date = DateTimeFormatter.ofPattern("M/d/yyyy", Locale.US).format(now);
        String time = DateTimeFormatter.ofPattern("h:mma", Locale.US).format(now).toLowerCase(Locale.US);
        StringBuilder b = new StringBuilder();
        for (String symbol : symbols)
            b.append('"').append(symbol).append("\",").append(num(cross(symbol, 0))).append(",\"").append(date).append("\",\"").append(time).append("\"\r\n");
        return b.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] previousClosePage(String[] symbols) {
        DecimalFormat grouped = new DecimalFormat("#,##0.##########", DecimalFormatSymbols.getInstance(Locale.US));
        StringBuilder b = new StringBuilder("<html><head><title>Quotes</title></head><body><table>\n");
        for (String symbol : symbols) {
            String pair = symbol.replaceFirst("(?i)=x$", "");
            b.append("<tr><th>").append(pair, 0, 3).append('/').append(pair.substring(3)).append("</th><td>").append(symbol)
                    .append("</td><th>Last Trade:</th><td>").append(grouped.format(new BigDecimal(num(cross(symbol, 0)))))
                    .append("</td><th>Prev Close:</th><td>").append(grouped.format(new BigDecimal(num(cross(symbol, 1))))).append("</td></tr>\n");
        }
        return b.append("</table></body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Yahoo's currency-investing answer: price and change, price - change being the previous close; no resource for an unknown code. */
    private static byte[] investing(String source, String destination) {
        String resources = "";
        if (RATES.containsKey(source) && RATES.containsKey(destination)) {
            String symbol = source + destination + "=X";
            String price = num(cross(symbol, 0));
            String change = new BigDecimal(price).subtract(new BigDecimal(num(cross(symbol, 1)))).toPlainString();
            resources = "{\"resource\":{\"classname\":\"Quote\",\"fields\":{\"name\":\"" + source + "/" + destination + "\",\"symbol\":\""
                    + symbol + "\",\"price\":\"" + price + "\",\"change\":\"" + change + "\"}}}";
        }
        return ("{\"list\":{\"resources\":[" + resources + "]}}").getBytes(StandardCharsets.UTF_8);
    }

    /** A line chart of a deterministic walk from near the previous close to the current rate. */
    private static byte[] chart(String symbol, Object[] period) throws IOException {
        double end = cross(symbol, 0), prev = cross(symbol, 1), spread = (Double) period[1];
        String pair = symbol.replaceFirst("(?i)=x$", "").toUpperCase(Locale.ROOT);
        // The past rates are invented, unlike a real chart, which plots recorded history: seeding
        // by pair and period makes the same request draw the same picture every time.
        Random random = new Random((pair + period[0]).hashCode());
        int n = 120;
        double start = prev * (1 + spread * (2 * random.nextDouble() - 1));
        double[] walk = new double[n + 1], y = new double[n + 1];
        for (int i = 1; i <= n; i++)
            walk[i] = walk[i - 1] + random.nextGaussian();
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (int i = 0; i <= n; i++) {
            double t = (double) i / n;
            y[i] = start + (end - start) * t + (walk[i] - t * walk[n]) * end * (spread + 0.003) / Math.sqrt(n);
            min = Math.min(min, y[i]);
            max = Math.max(max, y[i]);
        }
        if (max - min < end * 1e-6) {
            max += end * 1e-3;
            min -= end * 1e-3;
        }
        int w = 512, h = 288, left = 10, right = 430, top = 30, bottom = 270;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0xDDDDDD));
        for (int k = 0; k <= 4; k++)
            g.drawLine(left, top + (bottom - top) * k / 4, right, top + (bottom - top) * k / 4);
        g.setColor(Color.DARK_GRAY);
        g.drawString(pair.substring(0, 3) + "/" + pair.substring(3) + "  " + period[0], left, 20);
        for (int k = 0; k <= 4; k++)
            g.drawString(num(max - (max - min) * k / 4), right + 6, top + (bottom - top) * k / 4 + 4);
        g.setColor(new Color(0x1F5FBF));
        g.setStroke(new BasicStroke(1.5f));
        for (int i = 1; i <= n; i++)
            g.drawLine(left + (right - left) * (i - 1) / n, (int) (bottom - (y[i - 1] - min) / (max - min) * (bottom - top)),
                    left + (right - left) * i / n, (int) (bottom - (y[i] - min) / (max - min) * (bottom - top)));
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] news(String host, String language, String query, int count) {
        if (!query.startsWith("CURRENCY:"))
            throw new IllegalArgumentException("bad query " + query);
        String code = query.substring("CURRENCY:".length());
        rate(code);
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
        long now = System.currentTimeMillis();
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>")
                .append(esc(query)).append(" - Google Finance News</title><link>http://").append(host)
                .append("/finance?q=").append(esc(query)).append("</link><description>News for ").append(esc(query)).append("</description>\n");
        for (String[] item : NEWS)
            if (item[0].equals(language) && item[1].equals(code) && count-- > 0) {
                String html = "<div><a href=\"" + esc(item[4]) + "\">" + esc(item[5]) + "</a></div><div>" + esc(item[6])
                        + "</div><br><span>" + esc(item[3]) + "</span>";
                b.append("<item><title>").append(esc(item[5])).append("</title><link>").append(esc(item[4]))
                        .append("</link><pubDate>").append(rfc822.format(new Date(now - Long.parseLong(item[2]) * 3600000L)))
                        .append("</pubDate><description>").append(esc(html)).append("</description></item>\n");
            }
        return b.append("</channel></rss>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
