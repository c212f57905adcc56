/*
 * Drives the SDK end to end as one Robolectric test whose behaviour is set by system properties.
 * It makes a plain Activity the game and puts a game id in its meta-data. It then either runs the
 * update download or seeds a login into the SDK's preferences, starts GameSocketServer and binds
 * the socket service. From there it steps the main looper in tenths of a second, printing each new
 * dialog and pressing its button. The run ends after the given seconds or when the game finishes,
 * and it prints what the server saw.
 */
package com.lorsadex.mobile;

import static com.lorsadex.mobile.service.ChituConnectSocketServiceTest.connection;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.lorsadex.game.sdk.ChituSDK;
import com.lorsadex.mobile.service.ChituConnectSocketService;
import com.lorsadex.mobile.service.ChituWebSocketClient;
import com.lorsadex.mobile.service.DownloadApkService;
import com.lorsadex.mobile.utils.sp.SpHelperUtil;
import com.lorsadex.stub.GameSocketServer;

import java.io.File;
import java.net.URI;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The start (see README.md): plays the game's and Android's part under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

  @Test
  public void run() throws Exception {
    // Sends Android log output to the console so the SDK's own messages appear between the [start]
    // lines.
    ShadowLog.stream = System.out;
    Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    ChituSDK.getInstance().init(game);
    Bundle metaData = new Bundle();
    metaData.putInt("LORSADEX_GAME_ID", Integer.getInteger("game_id", 1));
    // The meta-data is placed on the shadow package info so that ChituSDK.getMetaData finds it.
    shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
        .applicationInfo.metaData = metaData;
    // Sets the length of the run in seconds. The default of 70 covers the open ping plus one more
    // a minute later.
    long seconds = Long.getLong("seconds", 70);
    // Setting download_url switches the run to the update path and skips the session entirely.
    if (System.getProperty("download_url") != null) {
      update(game, seconds);
      return;
    }
    String sessionId = System.getProperty("session_id", "player-1");
    game.getSharedPreferences(SpHelperUtil.NAME, Context.MODE_PRIVATE).edit()
        .putString("session_id", sessionId)
        .putString("adult", System.getProperty("adult", "0"))
        .putString("kid_online_time", System.getProperty("kid_online_time", "0"))
        .putString("kid_ban_time", System.getProperty("kid_ban_time", "")).commit();
    // played is the number of seconds already played today. idle is the number of milliseconds
    // without a ping before the server sends a timeout close.
    GameSocketServer server = new GameSocketServer(Long.getLong("played", 0), Long.getLong("idle", 120000));
    server.start();

    // Binding only records a start intent on the shadow, so buildService creates and binds the
    // service from that intent, since Robolectric does not run services on its own.
    ChituConnectSocketService.bindSocketService(game, connection, Context.BIND_AUTO_CREATE);
    ServiceController<ChituConnectSocketService> service = Robolectric.buildService(
        ChituConnectSocketService.class, shadowOf(game).getNextStartedService()).create().bind();
    long secondLogin = Long.getLong("second_login", -1);
    AlertDialog shown = null;
    // Each pass sleeps 100 ms of real time so the socket threads can work, then advances the main
    // looper's clock by the same amount. 70 seconds therefore gives 700 passes.
    for (long tenth = 1; tenth <= seconds * 10 && !game.isFinishing(); tenth++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      // With the default of -1 this never matches, since tenth starts at 1. With second_login=30
      // it fires on pass 300.
      if (tenth == secondLogin * 10) {
        System.out.println("[start] the same session_id logs in on another device");
        new ChituWebSocketClient(URI.create("ws://localhost:" + GameSocketServer.PORT
            + "/sdk/socket_connect?session_id=" + sessionId)).connectBlocking();
      }
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      // shown remembers the last handled dialog, so each dialog is reported and clicked only once.
      if (dialog != null && dialog.isShowing() && dialog != shown) {
        shown = dialog;
        System.out.println("[start] dialog shown: " + shadowOf(dialog).getMessage());
        if (Boolean.parseBoolean(System.getProperty("press_exit", "true"))) {
          System.out.println("[start] the player presses its button");
          dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
      }
    }
    // Runs tasks still queued on the main thread before the results are read.
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("[start] stand-in saw " + server.connections + ", " + server.pings + " ping(s)");
    System.out.println("[start] game exited: " + game.isFinishing());
    ChituConnectSocketService.unbindSocketService(game, connection);
    service.unbind().destroy();
    server.stop();
  }

  private void update(Activity game, long seconds) throws InterruptedException {
    DownloadApkService.startDownload(game, System.getProperty("download_url"), Boolean.getBoolean("forced"));
    // Starts the service from the recorded intent with flags 0 and start id 1.
    Robolectric.buildService(DownloadApkService.class, shadowOf(game).getNextStartedService()).create().startCommand(0, 1);
    for (long tenth = 1; tenth <= seconds * 10; tenth++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
      // The installer intent is the sign that the download finished. getNextStartedActivity also
      // removes the intent from the shadow, so it is read once per pass.
      Intent installer = shadowOf(game).getNextStartedActivity();
      if (installer != null) {
        File apk = new File(installer.getData().getPath());
        System.out.println("[start] downloaded " + apk + ", " + apk.length() + " bytes");
        System.out.println("[start] installer intent: " + installer);
        return;
      }
    }
    System.out.println("[start] nothing was handed to the installer");
  }
}
