/*
 * Keeps a WebSocket open to the SDK server while a client is bound, and uses it for keep-alive
 * pings and play-time limits. onBind may promote the service to the foreground. It then starts a
 * connection on a worker thread and schedules heartbeatTask on the main-thread handler; onUnbind
 * cancels the task and closes the socket. Server messages either drop the link, call
 * PopupManager's exit, or drive anti-addiction checks against limits stored in SpHelperUtil, which
 * can show a blocking dialog. The shared socketClient field drives reconnection: closeSocket sets
 * it to null, and a null value makes the next heartbeat tick open a new connection.
 */
package com.lorsadex.mobile.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lorsadex.game.sdk.ChituSDK;
import com.lorsadex.mobile.ChituPlatform;
import com.lorsadex.mobile.config.ServerConfig;
import com.lorsadex.mobile.info.DeviceInfo;
import com.lorsadex.mobile.ui.PopupManager;
import com.lorsadex.mobile.ui.weight.dialog.BaseDialogUtils;
import com.lorsadex.mobile.utils.LogUtil;
import com.lorsadex.mobile.utils.ResUtil;
import com.lorsadex.mobile.utils.json.GsonUtil;
import com.lorsadex.mobile.utils.sp.SpHelperUtil;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class ChituConnectSocketService extends Service {

    /**
     * Used as both the channel id and the notification's channel on API 26+, so the two always
     * match.
     */
    private String channelId = "ConnectSocketService";
    /**
     * Created while the service is constructed, which Android does on the main thread, so
     * heartbeatTask runs on the main looper even when posted from socket callback threads.
     */
    private Handler handler = new Handler();
    /**
     * Returned from onBind; it declares no methods, so bound clients get no API through it.
     */
    private LocalBinder binder = new LocalBinder();
    private Dialog antiAddictionDialog;
    /**
     * Static so the static bind and unbind helpers share it across callers; it holds the result of
     * the last bindService call and decides whether unbindService is attempted.
     */
    private static boolean bound;

    /**
     * Touched from the main thread, the connect thread and the socket's callback threads;
     * closeSocket sets it to null, and connectSocket builds a new client only when it is null.
     */
    ChituWebSocketClient socketClient;
    /**
     * Milliseconds counted up by 10000 per heartbeat tick; onClose resets it to 0, so the minute
     * ping is timed from the latest close.
     */
    private long elapsedTime;

    public class LocalBinder extends Binder {

    }

    @Nullable
    @Override
    @TargetApi(Build.VERSION_CODES.O)
    public IBinder onBind(Intent intent) {
        LogUtil.e(getClass().getSimpleName() + "  onBind " + intent.getDataString());
        // bindSocketService sets this flag only on API 26+, which matches the TargetApi annotation
        // because NotificationChannel exists only from that level.
        if (intent.getBooleanExtra("startForeground", false)) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(channelId, "main_service", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            Notification notification = new Notification.Builder(this).setChannelId(channelId).getNotification();
            // startForeground does not accept a notification id of 0, so an app id of 0 falls back
            // to 1; stopForeground(true) right after removes the notification again.
            startForeground(ChituSDK.getInstance().getAppID() == 0 ? 1 : ChituSDK.getInstance().getAppID(), notification);
            stopForeground(true);
        }
        // Connects on a background thread and returns at once; if the connection has not come up,
        // the first heartbeat tick 10 s later retries.
        connectSocket(false);
        handler.postDelayed(heartbeatTask, 10 * 1000);
        return binder;
    }


    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.e(getClass().getSimpleName() + "  onUnbind " + intent.getDataString());
        // Cancelling first keeps a pending tick from reopening the socket that the next line
        // closes.
        handler.removeCallbacks(heartbeatTask);
        closeSocket();
        return super.onUnbind(intent);
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        // Only logs; calls to unbindService made on the service object itself go nowhere else.
        LogUtil.e(getClass().getSimpleName() + "  unbindService " + conn);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.e(getClass().getSimpleName() + "  onDestroy ");
    }

    // Runs every 10 s: reconnects a closed socket and pings once a minute while the app is in the foreground.
    private Runnable heartbeatTask = new Runnable() {

        @Override
        public void run() {
            try {
                if (socketClient != null) {
                    LogUtil.i("client.isClosed() = " + socketClient.isClosed());
                    // A closed client is dropped and replaced. A null client means closeSocket
                    // already ran, for example after a timeout close event, and a fresh connection
                    // is opened.
                    if (socketClient.isClosed()) {
                        closeSocket();
                        connectSocket(true);
                    }
                } else {
                    connectSocket(false);
                    LogUtil.i("initSocketClient");
                }
                // Ticks every 10000 ms, so elapsedTime % 60000 == 0 on every sixth tick: 60000,
                // 120000 and so on.
                elapsedTime += 10000;
                LogUtil.i("TIME = " + elapsedTime + " isBackground : " +isAppInBackground(ChituSDK.getInstance().getContext()) +
                        "  " + (elapsedTime % 60000 == 0));
                if (socketClient != null) {
                    boolean isOpen = !socketClient.isClosed();
                    boolean is1Min = elapsedTime % 60000 == 0;
                    // The ping is skipped while the app's process is neither foreground nor
                    // visible, as judged by isAppInBackground.
                    if (is1Min && isOpen && !isAppInBackground(ChituSDK.getInstance().getContext())) {
                        socketClient.send("{\"M\":\"\",\"C\":\"socket\",\"A\":\"socket_message_ping\"}");
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                // Reposting in finally keeps the chain alive even when a tick throws; only
                // removeCallbacks stops it.
                handler.postDelayed(heartbeatTask, 10 * 1000);
            }
        }
    };


    private void connectSocket(final boolean isReconnect) {
        try {
            // connectBlocking waits for the handshake, so the connect runs on its own thread
            // rather than on the caller's, which is the main thread for onBind and the heartbeat.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only the host of BASE_URL is kept, with a plain ws scheme and fixed port
                        // 9067. The session id comes from shared preferences with an empty
                        // default, and the game id from the SDK meta-data key LORSADEX_GAME_ID.
                        String connectUrl = "ws://" + URI.create(ServerConfig.BASE_URL).getHost()
                                + ":9067/sdk/socket_connect?"
                                + "session_id=" + URLEncoder.encode(SpHelperUtil.getInstance(ChituSDK.getInstance().getContext()).get("session_id", ""))
                                + "&game_id=" + ChituSDK.getInstance().getMetaData().getInt("LORSADEX_GAME_ID")
                                + "&sdk_ver=" + ChituPlatform.getVersion()
                                + "&device_imei=" + URLEncoder.encode(DeviceInfo.getInstance().getImei());
                        URI uri = URI.create(connectUrl);

                        // Masks the session id in the log: the characters after session_id= up to
                        // the next & become ***.
                        LogUtil.e("initSocketClient url = " + connectUrl.replaceAll("session_id=[^&]*", "session_id=***"));
                        // Any existing client, open or not, blocks creation of a new one, so a
                        // reconnect needs closeSocket first, as heartbeatTask does.
                        if (socketClient == null) {
                            socketClient = new ChituWebSocketClient(uri) {
                                @Override
                                public void onOpen(ServerHandshake handshake) {
                                    super.onOpen(handshake);
                                    // Sends one ping as soon as the socket opens, unless the app
                                    // is in the background.
                                    if (socketClient != null && !socketClient.isClosed()
                                            && !isAppInBackground(ChituSDK.getInstance().getContext())) {
                                        socketClient.send("{\"M\":\"\",\"C\":\"socket\",\"A\":\"socket_message_ping\"}");
                                    }
                                    // Removing before posting restarts the 10 s schedule from the
                                    // moment of opening and leaves only one heartbeat chain
                                    // queued.
                                    handler.removeCallbacks(heartbeatTask);
                                    handler.postDelayed(heartbeatTask, 10 * 1000);
                                }

                                @Override
                                public void onMessage(String message) {
                                    super.onMessage(message);
                                    // Messages are dispatched by substring on the raw text before
                                    // parsing, checked in the order event, online_today, status. A
                                    // message containing several of these keys is handled only by
                                    // the first branch that matches.
                                    if (message.contains("event")) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(message);
                                            if (jsonObject.optString("event").equals("close")) {
                                                // A timeout close only drops the socket, so the next
                                                // tick 10 s later finds it null and reconnects. Any
                                                // other close event stops the heartbeat and exits
                                                // through disconnectAndNotify.
                                                if (jsonObject.optBoolean("timeout")) {
                                                    closeSocket();
                                                    handler.removeCallbacks(heartbeatTask);
                                                    handler.postDelayed(heartbeatTask, 10 * 1000);
                                                } else {
                                                    disconnectAndNotify();
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else if (message.contains("online_today")) {
                                        try {
                                            String adult = SpHelperUtil.getInstance(ChituSDK.getInstance().getContext())
                                                    .get("adult", "");
                                            LogUtil.i("adult:" + adult);
                                            // If no adult flag is stored, or the flag equals 1,
                                            // both the daily-time check and the banned-hours check
                                            // are skipped.
                                            if (TextUtils.isEmpty(adult)) return;
                                            if (adult.equals("1")) return;
                                            String limit = SpHelperUtil.getInstance(ChituSDK.getInstance().getContext())
                                                    .get("kid_online_time", "0");
                                            // A non-numeric kid_online_time throws here and is
                                            // caught below, skipping both checks. The default 0
                                            // disables the time limit because only positive limits
                                            // are compared: with limit 120, online_today 120 shows
                                            // the dialog and 119 does not.
                                            int limitTime = Integer.parseInt(limit);
                                            JSONObject jsonObject = new JSONObject(message);
                                            int onLineTime = jsonObject.optInt("online_today");
                                            LogUtil.i("limitTime:" + limitTime + ";onLineTime:" + onLineTime);
                                            if (limitTime > 0) {
                                                if (onLineTime >= limitTime) {
                                                    showAntiAddictionDialog();
                                                }
                                            }

                                            String hours = SpHelperUtil.getInstance(ChituSDK.getInstance().getContext())
                                                    .get("kid_ban_time", "");
                                            LogUtil.i("HOUR_OF_DAY:" + hours);

                                            // The server timestamp is read as seconds and
                                            // multiplied by 1000; Calendar takes the hour in the
                                            // device's default time zone.
                                            long timestamp = jsonObject.optLong("timestamp");
                                            if (!TextUtils.isEmpty(hours) && timestamp > 0) {
                                                Calendar calendar = Calendar.getInstance();
                                                calendar.setTime(new Date(timestamp * 1000));
                                                // kid_ban_time is a comma-separated list of hours of
                                                // day, compared as strings. For example, "22,23"
                                                // with a timestamp whose local hour is 23 shows the
                                                // dialog.
                                                List<String> list = Arrays.asList(hours.split(","));
                                                if (list.contains(calendar.get(Calendar.HOUR_OF_DAY) + "")) {
                                                    LogUtil.i("HOUR_OF_DAY1:" + calendar.get(Calendar.HOUR_OF_DAY));
                                                    showAntiAddictionDialog();
                                                } else {
                                                    LogUtil.i("HOUR_OF_DAY2:" + calendar.get(Calendar.HOUR_OF_DAY));
                                                }
                                                LogUtil.e(calendar.get(Calendar.HOUR_OF_DAY) + " " + GsonUtil.getInstance().toJson(list));
                                            }
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                    } else if (!TextUtils.isEmpty(message) && message.contains("status")) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(message);
                                            // getInt throws if status is missing or not numeric,
                                            // and the exception is ignored. A status of 0 stops
                                            // the heartbeat and closes the socket, leaving no
                                            // reconnect scheduled.
                                            if (jsonObject.getInt("status") == 0) {
                                                handler.removeCallbacks(heartbeatTask);
                                                closeSocket();
                                                LogUtil.e("onMessage = close");
                                            }
                                        } catch (JSONException e) {

                                        }
                                    }
                                }

                                @Override
                                public void onClose(int code, String reason, boolean remote) {
                                    super.onClose(code, reason, remote);
                                    // Only the current client clears the shared field, so a late
                                    // close from a client that was already replaced cannot null a
                                    // newer connection.
                                    if (socketClient == this) closeSocket();
                                    // The one-minute ping count starts over for the next
                                    // connection.
                                    elapsedTime = 0;
                                }
                            };
                            socketClient.connectBlocking();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from socket callback threads, so the dialog work is moved onto the main thread first.
     */
    private void showAntiAddictionDialog() {
        ChituSDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                String exit = ChituSDK.getInstance().getContext().getString(
                        ResUtil.getStringId(ChituSDK.getInstance().getContext(), "chitu_str_exit"));
                String content = ChituSDK.getInstance().getContext().getString(
                        ResUtil.getStringId(ChituSDK.getInstance().getContext(), "chitu_str_anti_addiction_timeout"));
                // The dialog is built once and reused; the isShowing check stops repeated
                // online_today messages from showing it again while it is visible.
                if (antiAddictionDialog == null) {
                    // Both buttons dismiss the dialog and then run disconnectAndNotify, so either
                    // choice ends the socket session.
                    antiAddictionDialog = BaseDialogUtils.AntiAddictionDialog(ChituSDK.getInstance().getContext(), "", content, exit, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            disconnectAndNotify();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            disconnectAndNotify();
                        }
                    }, 0);
                }
                if (!antiAddictionDialog.isShowing()) {
                    antiAddictionDialog.show();
                }
            }
        });
    }

    private void disconnectAndNotify() {
        // The heartbeat is removed before closing so no tick can reconnect. The exit is posted to
        // the UI thread because this method can run on a socket thread.
        handler.removeCallbacks(heartbeatTask);
        closeSocket();
        ChituSDK.getInstance().getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PopupManager.getInstance().exit();
            }
        });
    }

    private void closeSocket() {
        try {
            if (socketClient != null)
                socketClient.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleared in finally so the field is null even if close throws, which lets
            // connectSocket build a new client later.
            socketClient = null;
        }
    }

    /**
     * Reports background unless some running process named after the package has foreground or
     * visible importance; a null process list or any exception also counts as background.
     */
    public static boolean isAppInBackground(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> tasks = am.getRunningAppProcesses();
            if (tasks != null) {
                boolean background = true;
                for (ActivityManager.RunningAppProcessInfo info : tasks) {
                    if (info.processName.equals(context.getPackageName())) {
                        if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                || info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                            background = false;
                        }
                    }
                }
                return background;
            } else {
                return true;
            }
        } catch (Exception e) {
        }
        return true;
    }

    public static void bindSocketService(Context context, ServiceConnection serviceConnection, int flags) {
        try {
            Intent intent = new Intent(context, ChituConnectSocketService.class);
            // On API 26+ the extra makes onBind briefly start and then stop foreground mode; both
            // branches bind in the same way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra("startForeground", true);
                bound = context.bindService(intent, serviceConnection, flags);
            } else {
                bound = context.bindService(intent, serviceConnection, flags);
            }
            LogUtil.i("bindService bindService " + bound);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void unbindSocketService(Context context, ServiceConnection serviceConnection) {
        try {
            // Skips unbinding when the last bind returned false, since unbindService throws for a
            // connection that was never registered.
            if (bound) {
                context.unbindService(serviceConnection);
                bound = false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
