package ru.cbr;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stands in for the Bank of Russia's daily rates server (scripts/XML_daily.asp), which can't be
 * reached here. Listens on this machine's loopback address and answers ?date_req=dd/MM/yyyy with
 * the daily rates document (ValCurs of Valute: CharCode, Nominal, Value with a decimal comma) made
 * from a rates file whose lines read "dd/MM/yyyy CODE NOMINAL VALUE". A date with no lines gets
 * the latest earlier date's rates, as the bank does on days off.
 */
public class DailyRatesServer {
    private final HttpServer server;

    /** Port 0 takes any free port. */
    public DailyRatesServer(final File ratesFile, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/scripts/XML_daily.asp", exchange -> {
            byte[] body;
            try {
                body = document(ratesFile, exchange.getRequestURI().getQuery().replace("date_req=", "")).getBytes("windows-1251");
            } catch (ParseException e) {
                body = new byte[0];
            }
            exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=windows-1251");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The address for the app's "pref_key_cbr_address" setting. */
    public String address() {
        InetSocketAddress a = server.getAddress();
        return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort() + "/scripts/XML_daily.asp";
    }

    public void stop() {
        server.stop(0);
    }

    private static String document(File ratesFile, String dateReq) throws IOException, ParseException {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        Date asked = format.parse(dateReq), day = null;
        List<String[]> lines = new ArrayList<String[]>();
        for (String line : Files.readAllLines(ratesFile.toPath())) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 4 && !format.parse(f[0]).after(asked)) {
                lines.add(f);
                if (day == null || format.parse(f[0]).after(day))
                    day = format.parse(f[0]);
            }
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"windows-1251\"?>\n<ValCurs Date=\"")
                .append(day == null ? "" : new SimpleDateFormat("dd.MM.yyyy").format(day)).append("\" name=\"Foreign Currency Market\">\n");
        for (String[] f : lines)
            if (format.parse(f[0]).equals(day))
                sb.append("<Valute><CharCode>").append(f[1]).append("</CharCode><Nominal>").append(f[2])
                        .append("</Nominal><Value>").append(f[3]).append("</Value></Valute>\n");
        return sb.append("</ValCurs>\n").toString();
    }

    /** Arguments: the rates file, and a port (any free one if none); prints the address. */
    public static void main(String[] args) throws IOException {
        System.out.println(new DailyRatesServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0).address());
    }
}
