/*
 * Tests the socket service against GameSocketServer on port 9067 under Robolectric. Each test
 * seeds login values into the SDK's preferences, starts the server and binds the service. It then
 * advances the main looper's clock with passSeconds while the real socket threads run, and waits
 * on visible results with await. The tests cover the connect query, the once-a-minute ping, the
 * play-time and banned-hour dialogs, close events with and without a timeout, a failed first
 * connect, status 0 and the background case. tearDown unbinds the service and stops the server so
 * the next test can reuse the port.
 */
package com.lorsadex.mobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.lorsadex.game.sdk.ChituSDK;
import com.lorsadex.mobile.R;
import com.lorsadex.mobile.utils.sp.SpHelperUtil;
import com.lorsadex.stub.GameSocketServer;

import java.net.URI;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ChituConnectSocketServiceTest {

  /**
   * Its callbacks do nothing, since the tests watch the server and the Activity rather than the
   * binder. StartExample imports and reuses it.
   */
  public static final ServiceConnection connection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
  };
  private Activity game;
  private GameSocketServer server;
  private ServiceController<ChituConnectSocketService> service;

  @Before
  public void setUp() {
    game = Robolectric.buildActivity(Activity.class).setup().get();
    ChituSDK.getInstance().init(game);
    Bundle metaData = new Bundle();
    // The game id 42 is what the first test expects in the game_id query parameter.
    metaData.putInt("LORSADEX_GAME_ID", 42);
    shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
        .applicationInfo.metaData = metaData;
  }

  @After
  public void tearDown() throws InterruptedException {
    // service is null when a test has already unbound it itself.
    if (service != null) service.unbind().destroy();
    if (server != null) server.stop();
  }

  private void login(String sessionId, String adult, String limit, String banHours) {
    // Writes straight into the preferences file the SDK reads, and commit makes the values visible
    // before the service starts.
    game.getSharedPreferences(SpHelperUtil.NAME, Context.MODE_PRIVATE).edit()
        .putString("session_id", sessionId).putString("adult", adult)
        .putString("kid_online_time", limit).putString("kid_ban_time", banHours).commit();
  }

  private void start(long playedBeforeSeconds, long idleMillis) {
    server = new GameSocketServer(playedBeforeSeconds, idleMillis);
    server.start();
    bind();
  }

  private void bind() {
    ChituConnectSocketService.bindSocketService(game, connection, Context.BIND_AUTO_CREATE);
    service = Robolectric.buildService(ChituConnectSocketService.class, shadowOf(game).getNextStartedService())
        .create().bind();
  }

  /**
   * Polls for up to 10 seconds of real time, running queued main-looper work between checks so
   * that callbacks posted from socket threads get executed. It is package-private so
   * DownloadApkServiceTest can share it.
   */
  static void await(String what, BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) fail("timed out waiting until " + what);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }

  private void passSeconds(int seconds) throws InterruptedException {
    // Runs delayed main-thread tasks that fall due within the span, then sleeps 300 ms so the
    // socket threads can react.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    Thread.sleep(300);
  }

  private boolean logged(String prefix, long times) {
    // Counts log lines under the SDK tag that start with prefix. It is true only for an exact
    // count, so a further matching line makes it false again.
    return ShadowLog.getLogsForTag("LorsadexSDK").stream().filter(log -> log.msg.startsWith(prefix)).count() == times;
  }

  private boolean dialogShowing() {
    return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
  }

  @Test
  public void connectsPingsEachMinuteAndStopsOnUnbind() throws InterruptedException {
    // The 600000 ms idle time keeps the server's timeout close out of this test.
    login("abc", "0", "0", "");
    start(0, 600000);
    await("the ping on open", () -> server.pings.get() == 1);
    Map<String, String> query = server.connections.get(0);
    assertEquals("abc", query.get("session_id"));
    assertEquals("42", query.get("game_id"));
    assertEquals("1.0.0", query.get("sdk_ver"));
    assertNotNull(query.get("device_imei"));
    // Expects still one ping after 50 seconds, then a second ping once the next ten seconds reach
    // the full minute.
    passSeconds(50);
    assertEquals(1, server.pings.get());
    passSeconds(10);
    await("the ping after a minute", () -> server.pings.get() == 2);

    // After unbinding, the test expects the server to see its socket close.
    ChituConnectSocketService.unbindSocketService(game, connection);
    service.unbind();
    service = null;
    await("the socket is closed", () -> server.getConnections().isEmpty());
  }

  @Test
  public void playTimeLimitShowsDialogWhoseButtonExitsTheGame() throws InterruptedException {
    // A limit of 3600 with 3600 seconds already played makes the first reply's online_today at
    // least 3600, and the test expects the timeout dialog.
    login("abc", "0", "3600", "");
    start(3600, 600000);
    await("the dialog shows", this::dialogShowing);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(game.getString(R.string.chitu_str_anti_addiction_timeout), shadowOf(dialog).getMessage().toString());
    assertFalse(game.isFinishing());
    // Pressing the positive button is expected to finish the Activity and close the socket.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    await("the game exits", game::isFinishing);
    await("the socket is closed", () -> server.getConnections().isEmpty());
  }

  @Test
  public void bannedHourShowsDialog() throws InterruptedException {
    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    // The ban string holds the current hour and the next, and % 24 wraps hour 23 to 0, giving
    // 3,23,0.
    login("abc", "0", "0", "3," + hour + "," + (hour + 1) % 24);
    start(0, 600000);
    await("the dialog shows", this::dialogShowing);
  }

  @Test
  public void closeEventWithoutTimeoutExitsTheGame() throws InterruptedException {
    login("abc", "0", "0", "");
    start(0, 600000);
    await("the ping on open", () -> server.pings.get() == 1);
    // A second client with the same session_id makes the server send close with timeout false to
    // the first one, which is expected to end the game.
    ChituWebSocketClient sameSession = new ChituWebSocketClient(
        URI.create("ws://localhost:" + GameSocketServer.PORT + "/sdk/socket_connect?session_id=abc"));
    sameSession.connectBlocking();
    await("the game exits", game::isFinishing);
    sameSession.closeBlocking();
  }

  @Test
  public void closeEventWithTimeoutReconnectsOnTheNextHeartbeat() throws InterruptedException {
    login("abc", "0", "0", "");
    // With an idle time of 300 ms, the server's 100 ms check sends a timeout close soon after the
    // first ping. The test expects the socket to close and, after the next 10-second step, a new
    // connection and ping, with the game still running.
    start(0, 300);
    await("the timed out socket is closed", () -> server.pings.get() == 1 && server.getConnections().isEmpty());
    passSeconds(10);
    await("a new connection", () -> server.connections.size() == 2 && server.pings.get() == 2);
    assertFalse(game.isFinishing());
  }

  @Test
  public void failedFirstConnectIsRetriedOnTheNextHeartbeat() throws InterruptedException {
    login("abc", "0", "0", "");
    // Binds before any server listens, so the first connect fails, and the 500 ms sleep lets that
    // attempt run out.
    bind();
    Thread.sleep(500);
    server = new GameSocketServer(0, 600000);
    server.start();
    // Ten seconds on the looper clock reaches the next heartbeat, which is expected to retry and
    // find the server.
    passSeconds(10);
    await("the ping on open", () -> server.pings.get() == 1);
  }

  @Test
  public void statusZeroClosesAndStopsTheHeartbeat() throws InterruptedException {
    // With an empty session_id the server answers {"status":0}. The test expects the socket to
    // close and no new connection within the next 60 seconds.
    login("", "0", "0", "");
    start(0, 600000);
    await("the socket is closed", () -> server.connections.size() == 1 && server.getConnections().isEmpty());
    passSeconds(60);
    assertEquals(1, server.connections.size());
    assertFalse(game.isFinishing());
  }

  @Test
  public void adultsAndMinorsWithoutLimitsGetNoDialog() throws InterruptedException {
    // Adult 1, then an empty adult value, then a limit of 0 must all stay without a dialog, even
    // with 3600 seconds played against a 60-second limit. The logins change between pings, and the
    // log prefixes show when each reply was read.
    login("abc", "1", "60", "");
    start(3600, 600000);
    await("the reply is read", () -> logged("adult:", 1));
    login("abc", "", "60", "");
    passSeconds(60);
    await("the reply is read", () -> logged("adult:", 2));
    login("abc", "0", "0", "");
    passSeconds(60);
    await("the reply is read", () -> logged("HOUR_OF_DAY:", 1));
    shadowOf(Looper.getMainLooper()).idle();
    // getLatestDialog stays null only if no dialog was created at any point in this test.
    assertNull(ShadowDialog.getLatestDialog());
  }

  @Test
  public void noPingWhileTheAppIsInTheBackground() throws InterruptedException {
    // Marks the app's process as cached, a background importance, so the test expects an open
    // socket but no ping for a whole minute.
    ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
    process.processName = game.getPackageName();
    process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
    shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE))
        .setProcesses(Collections.singletonList(process));
    login("abc", "0", "0", "");
    start(0, 600000);
    await("the socket is open", () -> server.getConnections().size() == 1);
    passSeconds(60);
    assertEquals(0, server.pings.get());
    assertEquals(1, server.getConnections().size());
  }
}
