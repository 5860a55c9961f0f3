/*
 * Replacement of the app's server (the real one can't be had): a small HTTP server on 127.0.0.1
 * that serves the Cloud Endpoints methods the app's clients call, keeping registered users in
 * memory. Its pushes go to the GoogleCloudMessaging stand-in's outbox.
 * Run alone: java -cp ... com.dalvevio.freetalk.server.BackendServer [port]; point the app at it
 * with -Dfreetalk.rootUrl=http://127.0.0.1:PORT/_ah/api/
 */
package com.dalvevio.freetalk.server;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public class BackendServer {

    private final HttpServer http;
    private final Map<String, JsonObject> users = new ConcurrentHashMap<String, JsonObject>();
    // The app's current versionCode, as CheckApplicationVersion answers it.
    public volatile int versionCode = Integer.getInteger("freetalk.versionCode", 1);

    public BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/_ah/api/", this::handle);
    }

    public BackendServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** The root URL to give the app's clients as freetalk.rootUrl. */
    public String rootUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/_ah/api/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject body;
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            body = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        }
        String path = exchange.getRequestURI().getPath().substring("/_ah/api/".length());
        JsonObject answer;
        switch (path) {
            case "register/v1/register": answer = register(body); break;
            case "apiCallGetFriends/v1/GetFriendsList": answer = getFriendsList(body); break;
            case "apiCallAppVersion/v1/CheckApplicationVersion": answer = checkVersion(); break;
            case "quotations/v1/get": answer = quotation(body); break;
            case "callapi/v1/respondToCall": answer = respondToCall(body); break;
            default: answer = null;
        }
        byte[] out = (answer == null ? "{\"error\":\"not found\"}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Stores {id, email, name, regId} and answers the stored user. */
    public JsonObject register(JsonObject request) {
        JsonObject user = new JsonObject();
        for (String key : new String[] {"id", "email", "name", "regId"}) {
            if (request.has(key)) {
                user.add(key, request.get(key));
            }
        }
        users.put(text(request, "id"), user);
        return user;
    }

    /** The registered user with this id, or null. */
    public JsonObject user(String id) {
        return users.get(id);
    }

    private JsonObject getFriendsList(JsonObject request) {
        String userNumber = text(request, "userNumber");
        boolean isNewUser = request.has("isNewUser") && request.get("isNewUser").getAsBoolean();
        JsonArray friends = new JsonArray();
        if (request.has("numbers")) {
            for (JsonElement number : request.getAsJsonArray("numbers")) {
                String digits = number.getAsString().replaceAll("\\D", "");
                JsonObject user = users.get(digits.length() > 10 ? digits.substring(digits.length() - 10) : digits);
                if (user == null) {
                    continue;
                }
                friends.add(number);
                if (isNewUser) {
                    Map<String, String> push = new HashMap<String, String>();
                    push.put("msg", "have installed this app.");
                    push.put("callerId", userNumber);
                    push(user, push);
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("numbersString", friends);
        return answer;
    }

    private JsonObject checkVersion() {
        JsonObject answer = new JsonObject();
        answer.addProperty("versionCode", versionCode);
        return answer;
    }

    /** A call request: a registered callee gets the incoming-call push. */
    private JsonObject quotation(JsonObject request) {
        JsonObject callee = users.get(text(request, "calleeId"));
        JsonObject answer = new JsonObject();
        if (callee == null) {
            answer.addProperty("status", 1);
            return answer;
        }
        Map<String, String> push = new HashMap<String, String>();
        push.put("callerId", text(request, "callerId"));
        push.put("callerName", request.has("callerName") ? text(request, "callerName") : "");
        push.put("version", request.has("version") ? request.get("version").getAsString() : "1");
        push(callee, push);
        answer.addProperty("status", 0);
        answer.addProperty("isRelayOnly", false);
        return answer;
    }

    /** An answer to a call: its configuration, pushed to the caller too when answered. */
    private JsonObject respondToCall(JsonObject request) {
        String host = "127.0.0.1";
        String callId = UUID.randomUUID().toString();
        JsonObject stun = new JsonObject();
        stun.addProperty("urls", "stun:" + host + ":3478");
        JsonArray iceServers = new JsonArray();
        iceServers.add(stun);
        JsonObject pcConfig = new JsonObject();
        pcConfig.addProperty("iceServers", iceServers.toString());
        JsonArray uris = new JsonArray();
        uris.add("turn:" + host + ":3478?transport=udp");
        uris.add("turn:" + host + ":3478?transport=tcp");
        JsonObject turnData = new JsonObject();
        turnData.addProperty("username", callId.substring(0, 8));
        turnData.addProperty("password", UUID.randomUUID().toString());
        turnData.addProperty("uris", uris.toString());

        JsonObject config = new JsonObject();
        config.addProperty("callId", callId);
        config.addProperty("webSocketURL", "ws://" + host + ":" + http.getAddress().getPort() + "/ws/" + callId);
        config.addProperty("pcConfig", pcConfig.toString());
        config.addProperty("turnData", turnData.toString());
        config.addProperty("videoBitRate", 500);
        config.addProperty("audioBitRate", 32);
        config.addProperty("videoFPS", 15);
        config.addProperty("isRelayOnly", false);

        JsonObject caller = users.get(text(request, "callerId"));
        if (request.has("hasAnswered") && request.get("hasAnswered").getAsBoolean() && caller != null) {
            Map<String, String> push = new HashMap<String, String>();
            push.put("hasAnswered", "true");
            push.put("calleeId", text(request, "calleeId"));
            for (String key : new String[] {"pcConfig", "turnData", "webSocketURL", "videoBitRate", "audioBitRate", "videoFPS"}) {
                push.put(key, config.get(key).getAsString());
            }
            push(caller, push);
        }
        return config;
    }

    private static void push(JsonObject user, Map<String, String> data) {
        if (user.has("regId")) {
            GoogleCloudMessaging.push(user.get("regId").getAsString(), data);
        }
    }

    private static String text(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        System.out.println("Backend replacement listening at " + server.rootUrl());
    }
}
