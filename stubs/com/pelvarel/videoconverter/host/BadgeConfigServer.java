// Stand-in for the app's configuration server, which cannot be reached here: its badge query
// (action getAppVerRedDot), which tells an app of a given package and version whether its
// launcher icon should carry the reminder badge. A small HTTP server on the loopback address, on
// a free port, answering from its own table; point ConfigServer at baseUrl() through the
// ConfigServer.BADGE_SERVER_PROPERTY setting.
package com.pelvarel.videoconverter.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GET /config?actionId=getAppVerRedDot&lang=..&osTpye=..&pkgName=..&versionName=..&versionCode=..
 * answers {"ret":1,"status":1} when the table marks that package and version code, {"ret":1,
 * "status":0} when it does not, and {"ret":0} for another action or a request without pkgName or
 * a numeric versionCode. Every request's parameters are kept, in order.
 */
public class BadgeConfigServer {
    private final HttpServer server;
    private final Map<String, Boolean> redDots = new ConcurrentHashMap<String, Boolean>();
    private final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private BadgeConfigServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/config", this::answer);
        server.start();
    }

    public static BadgeConfigServer start() throws IOException {
        return new BadgeConfigServer();
    }

    /** The base URL the app appends the action and its parameters to. */
    public String baseUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/config?actionId=";
    }

    /** Whether the app of that package and version code is to carry the badge. */
    public void setRedDot(String pkgName, int versionCode, boolean on) {
        redDots.put(pkgName + "/" + versionCode, on);
    }

    /** The parameters of every request so far. */
    public List<Map<String, String>> requests() {
        return new ArrayList<Map<String, String>>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        requests.add(query);
        JSONObject json = new JSONObject();
        try {
            String pkgName = query.get("pkgName");
            String versionCode = query.get("versionCode");
            if ("getAppVerRedDot".equals(query.get("actionId")) && pkgName != null
                    && versionCode != null && versionCode.matches("\\d+")) {
                Boolean on = redDots.get(pkgName + "/" + versionCode);
                json.put("ret", 1);
                json.put("status", on != null && on ? 1 : 0);
            } else {
                json.put("ret", 0);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> parse(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }
}
