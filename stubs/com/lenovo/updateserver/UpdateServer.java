// Stand-in for the app's update server, which can't be had. It runs on this machine (127.0.0.1) and
// answers the about screen's update query from the files in one folder: <package>-<versionCode>.apk,
// each with an optional <package>-<versionCode>.properties (versionName=, description=). A query
// GET /adpserver/GetVIByPNFNorUser?PackageName=p&AppVerCode=n answers the newest version held for p
// as JSON {"RES":"SUCCESS","VerCode","VerName","Size","Desc","DownloadURL"} when it is newer than n,
// else {"RES":"NONE"}; GET /apk/<file> serves the APK bytes. Start: new UpdateServer(dir).start(port)
// or java -cp target/classes com.lenovo.updateserver.UpdateServer <dir> [port] (default 8780).
package com.lenovo.updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
    static final Pattern APK = Pattern.compile("(.+)-(\\d+)\\.apk");

    final File dir;
    HttpServer server;

    public UpdateServer(File dir) {
        this.dir = dir;
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/adpserver/GetVIByPNFNorUser", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                query(exchange);
            }
        });
        server.createContext("/apk/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveApk(exchange);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    void query(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String q = exchange.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        String pkg = params.get("PackageName");
        int current;
        try {
            current = Integer.parseInt(params.get("AppVerCode"));
        } catch (Exception e) {
            send(exchange, 400, "text/plain", "bad AppVerCode".getBytes("UTF-8"));
            return;
        }
        File newest = null;
        int newestCode = -1;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                Matcher m = APK.matcher(f.getName());
                if (m.matches() && m.group(1).equals(pkg) && Integer.parseInt(m.group(2)) > newestCode) {
                    newestCode = Integer.parseInt(m.group(2));
                    newest = f;
                }
            }
        }
        String json;
        if (newest == null || newestCode <= current) {
            json = "{\"RES\":\"NONE\"}";
        } else {
            Properties props = new Properties();
            File info = new File(dir, pkg + "-" + newestCode + ".properties");
            if (info.exists()) {
                try (Reader reader = new InputStreamReader(new FileInputStream(info), "UTF-8")) {
                    props.load(reader);
                }
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            json = "{\"RES\":\"SUCCESS\",\"VerCode\":" + newestCode
                    + ",\"VerName\":" + quote(props.getProperty("versionName", String.valueOf(newestCode)))
                    + ",\"Size\":" + quote(String.valueOf(newest.length()))
                    + ",\"Desc\":" + quote(props.getProperty("description", ""))
                    + ",\"DownloadURL\":" + quote("http://" + host + "/apk/" + newest.getName()) + "}";
        }
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes("UTF-8"));
    }

    void serveApk(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/apk/".length());
        File file = new File(dir, name);
        if (name.contains("/") || !APK.matcher(name).matches() || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, file.length());
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    public static void main(String[] args) throws IOException {
        int port = new UpdateServer(new File(args[0])).start(args.length > 1 ? Integer.parseInt(args[1]) : 8780);
        System.out.println("update server on http://127.0.0.1:" + port + " serving " + args[0]);
    }
}
