/*
* Stand-in for the game's socket server, which is not part of this project: a plain WebSocket server
* on port 9067, path /sdk/socket_connect, playing the server's side of the SDK's online session.
* "Today" is the time since it started.
*/
package com.lorsadex.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class GameSocketServer extends WebSocketServer {

  public static final int PORT = 9067;

  public final List<Map<String, String>> connections = new CopyOnWriteArrayList<>();
  public final AtomicInteger pings = new AtomicInteger();

  private final long playedBeforeSeconds;
  private final long idleMillis;
  private final Map<String, Long> playedMillis = new ConcurrentHashMap<>();
  private final CountDownLatch started = new CountDownLatch(1);
  private final Timer idleTimer = new Timer("idle-check", true);

  private static class Client {
    final String sessionId;
    final long openedAt = System.currentTimeMillis();
    volatile long lastPing = openedAt;

    Client(String sessionId) {
      this.sessionId = sessionId;
    }
  }

  /** Each session has played playedBeforeSeconds today; one without a ping for idleMillis is told to close. */
  public GameSocketServer(long playedBeforeSeconds, long idleMillis) {
    super(new InetSocketAddress(PORT));
    this.playedBeforeSeconds = playedBeforeSeconds;
    this.idleMillis = idleMillis;
    setReuseAddr(true);
  }

  @Override
  public void start() {
    // Unlike WebSocketServer.start, which returns as soon as its thread is started, this waits up
    // to 10 seconds for onStart and throws IllegalStateException if the port is not listening.
    super.start();
    try {
      if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("not listening on " + PORT);
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
    idleTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        long now = System.currentTimeMillis();
        for (WebSocket conn : getConnections()) {
          Client client = conn.getAttachment();
          if (client != null && client.lastPing > 0 && now - client.lastPing > idleMillis) {
            client.lastPing = 0;
            conn.send("{\"event\":\"close\",\"timeout\":true}");
          }
        }
      }
    }, 100, 100);
  }

  @Override
  public void stop(int timeout, String closeMessage) throws InterruptedException {
    idleTimer.cancel();
    super.stop(timeout, closeMessage);
  }

  @Override
  public void onStart() {
    started.countDown();
  }

  @Override
  public void onOpen(WebSocket conn, ClientHandshake handshake) {
    URI uri = URI.create(handshake.getResourceDescriptor());
    if (!"/sdk/socket_connect".equals(uri.getPath())) {
      conn.close(CloseFrame.POLICY_VALIDATION, "unknown path " + uri.getPath());
      return;
    }
    Map<String, String> query = new HashMap<>();
    for (String pair : String.valueOf(uri.getRawQuery()).split("&")) {
      String[] keyValue = pair.split("=", 2);
      query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
    }
    connections.add(query);
    Client client = new Client(query.getOrDefault("session_id", ""));
    conn.setAttachment(client);
    if (client.sessionId.isEmpty()) {
      conn.send("{\"status\":0}");
      return;
    }
    for (WebSocket other : getConnections()) {
      Client older = other.getAttachment();
      if (other != conn && older != null && older.sessionId.equals(client.sessionId)) {
        other.send("{\"event\":\"close\",\"timeout\":false}");
      }
    }
  }

  @Override
  public void onMessage(WebSocket conn, String message) {
    Client client = conn.getAttachment();
    JsonObject request = JsonParser.parseString(message).getAsJsonObject();
    if (client.sessionId.isEmpty() || !request.has("A")
        || !"socket_message_ping".equals(request.get("A").getAsString())) return;
    long now = System.currentTimeMillis();
    client.lastPing = now;
    pings.incrementAndGet();
    JsonObject reply = new JsonObject();
    reply.addProperty("online_today", playedBeforeSeconds
        + (playedMillis.getOrDefault(client.sessionId, 0L) + now - client.openedAt) / 1000);
    reply.addProperty("timestamp", now / 1000);
    conn.send(reply.toString());
  }

  @Override
  public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    Client client = conn.getAttachment();
    if (client != null && !client.sessionId.isEmpty()) {
      playedMillis.merge(client.sessionId, System.currentTimeMillis() - client.openedAt, Long::sum);
    }
  }

  @Override
  public void onError(WebSocket conn, Exception ex) {
    ex.printStackTrace();
  }
}
