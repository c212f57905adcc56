/*
 * Tests DownloadApkService and its popup against a JDK HttpServer on a free loopback port that
 * serves a small byte array at /app.apk. Each request is counted and can be held back by the
 * release latch, which lets a test keep a download running. Success is read from the installer
 * intent left on the shadow Activity. Failure is read from the popup closing with no intent left.
 */
package com.lorsadex.mobile.service;

import static com.lorsadex.mobile.service.ChituConnectSocketServiceTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.lorsadex.game.sdk.ChituSDK;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadApkServiceTest {

  /**
   * The body that is served, whose bytes must come back unchanged in the downloaded file.
   */
  private final byte[] apk = "the new version".getBytes();
  private final AtomicInteger requests = new AtomicInteger();
  /**
   * A count of zero lets requests through at once, and a test that needs a running download swaps
   * in a count of 1. It is volatile so that the server's thread sees the new latch.
   */
  private volatile CountDownLatch release = new CountDownLatch(0);
  private HttpServer http;
  private Activity game;
  private Intent installer;

  @Before
  public void setUp() throws IOException {
    game = Robolectric.buildActivity(Activity.class).setup().get();
    ChituSDK.getInstance().init(game);
    // Port 0 lets the system pick a free port, which is read back through getAddress().getPort().
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // Only paths under /app.apk reach this handler, so /missing.apk gets the server's 404 instead.
    http.createContext("/app.apk", exchange -> {
      requests.incrementAndGet();
      try {
        release.await();
      } catch (InterruptedException e) {
        throw new IOException(e);
      }
      exchange.sendResponseHeaders(200, apk.length);
      exchange.getResponseBody().write(apk);
      exchange.close();
    });
    http.start();
  }

  @After
  public void tearDown() {
    // Releases any request still held so its handler thread is not left blocked.
    release.countDown();
    http.stop(0);
  }

  private Intent startDownload(String path) {
    // The false argument makes the download not forced. The call only records a service start on
    // the shadow, and the returned intent is then fed to buildService by hand.
    DownloadApkService.startDownload(game, "http://localhost:" + http.getAddress().getPort() + path, false);
    return shadowOf(game).getNextStartedService();
  }

  private boolean installerStarted() {
    // getNextStartedActivity removes the intent it returns, so the intent is kept in installer for
    // the asserts.
    installer = shadowOf(game).getNextStartedActivity();
    return installer != null;
  }

  @Test
  public void downloadsTheApkAndHandsItToTheInstaller() throws Exception {
    Robolectric.buildService(DownloadApkService.class, startDownload("/app.apk")).create().startCommand(0, 1);
    await("the installer is started", this::installerStarted);
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    assertArrayEquals(apk, Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
    // The popup must be closed once the installer starts.
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void failedDownloadClosesThePopupAndInstallsNothing() throws Exception {
    Robolectric.buildService(DownloadApkService.class, startDownload("/missing.apk")).create().startCommand(0, 1);
    Dialog popup = ShadowDialog.getLatestDialog();
    await("the popup closes", () -> !popup.isShowing());
    assertNull(shadowOf(game).getNextStartedActivity());
  }

  @Test
  public void startedAgainWhileRunningShowsThePopupAndAfterwardsDownloadsAnew() throws Exception {
    release = new CountDownLatch(1);
    ServiceController<DownloadApkService> service =
        Robolectric.buildService(DownloadApkService.class, startDownload("/app.apk")).create().startCommand(0, 1);
    // The first request is now held by the latch, so the download is still running.
    await("the download runs", () -> requests.get() == 1);
    Dialog popup = ShadowDialog.getLatestDialog();
    popup.dismiss();
    // Starting again while the download runs must show the dismissed popup again at once, without
    // a new request.
    service.withIntent(startDownload("/app.apk")).startCommand(0, 2);
    assertTrue(popup.isShowing());
    release.countDown();
    await("the installer is started", this::installerStarted);
    // Still one request, because the second start joined the running download instead of starting
    // another.
    assertEquals(1, requests.get());
    service.withIntent(startDownload("/app.apk")).startCommand(0, 3);
    // Once the first download is done, a further start must make a new request.
    await("a new download", () -> requests.get() == 2);
  }
}
