// Stand-in for the push-to-talk server's HTTP API: serves the stand-in server's state on 127.0.0.1.
package it.dravelia.midland.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Stand-in for the server's HTTP API, on 127.0.0.1 at a free port, answering from the state of
 * its Server: the regulation text, the public group search, the users' images, the adverts, the
 * ban lists of the groups the account owns, the server messages and the emergency uploads and reports.
 */
final class HttpApi {

    private final Server server;
    private final HttpServer http;

    HttpApi(Server server) {
        this.server = server;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        http.createContext("/", this::handle);
        http.start();
    }

    String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        int status = 200;
        byte[] body;
        try {
            synchronized (server) {
                if (path.equals("/api/regulation")) {
                    body = text(new JSONObject().put("content", server.regulation()).toString());
                } else if (path.equals("/find")) {
                    body = text(find(query != null && query.startsWith("search=") ? Server.decode(query.substring(7)) : ""));
                } else if (path.equals("/banlist") && query != null && query.startsWith("groupid=")) {
                    Server.Group group = server.ownedGroup(exchange.getRequestHeaders().getFirst("Auth-Token"),
                            Long.parseLong(query.substring(8)));
                    body = group != null ? text(banlist(group)) : new byte[0];
                    status = group != null ? 200 : 403;
                } else if (path.equals("/advertisement")) {
                    body = text(advertisement());
                } else if (path.startsWith("/banner/")) {
                    body = banner(Integer.parseInt(path.substring(8), 16));
                } else if (path.equals("/messages")) {
                    body = text(server.messages("first_time=1".equals(query)));
                } else if (path.equals("/upload")) {
                    server.upload(exchange.getRequestBody().readAllBytes());
                    body = new byte[0];
                } else if (path.equals("/report")) {
                    String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    status = form.startsWith("id=") && server.report(Server.decode(form.substring(3))) ? 200 : 404;
                    body = new byte[0];
                } else if (path.startsWith("/image/")) {
                    body = server.image(path.substring(7));
                    if (body == null) {
                        status = 404;
                        body = new byte[0];
                    }
                } else {
                    status = 404;
                    body = new byte[0];
                }
            }
        } catch (JSONException | NumberFormatException e) {
            status = 400;
            body = new byte[0];
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Public groups whose name holds the search text: [{groupid,admin_id,admin_nick,active_count,name,lang,zoom}]. */
    private String find(String search) throws JSONException {
        String text = search.toLowerCase(Locale.ROOT);
        JSONArray list = new JSONArray();
        for (Server.Group group : server.groups.values()) {
            if (group.type == 8 && group.name.toLowerCase(Locale.ROOT).contains(text)) {
                list.put(new JSONObject()
                        .put("groupid", group.id)
                        .put("admin_id", group.owner)
                        .put("admin_nick", Server.encode(server.users.get(group.owner).nick))
                        .put("active_count", server.online(group))
                        .put("name", Server.encode(group.name))
                        .put("lang", group.lang)
                        .put("zoom", group.zoom ? 1 : 0));
            }
        }
        return list.toString();
    }

    /** The users banned from a group its owner asks for: [{userid,nick,icon}]. */
    private String banlist(Server.Group group) throws JSONException {
        JSONArray list = new JSONArray();
        for (long id : group.banned) {
            Server.User user = server.users.get(id);
            list.put(new JSONObject().put("userid", id).put("nick", Server.encode(user.nick))
                    .put("icon", user.icon != null ? String.valueOf(id) : ""));
        }
        return list.toString();
    }

    // Adverts

    /** {menu:{list:[{link,text,lang}],midland:{link,text}},banner:{logo_time,list:[{link,image,duration,lang}]}}, images on this API. */
    private String advertisement() throws JSONException {
        JSONObject json = new JSONObject(server.advertisement().toString());
        JSONArray list = json.getJSONObject("banner").getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            list.getJSONObject(i).put("image", base() + list.getJSONObject(i).getString("image"));
        }
        return json.toString();
    }

    /** A plain 320x50 PNG of the colour its path names (/banner/rrggbb). */
    private static byte[] banner(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
