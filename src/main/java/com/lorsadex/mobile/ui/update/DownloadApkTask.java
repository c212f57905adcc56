/*
 * Runs as an AsyncTask. onPreExecute shows the progress popup on the main thread. doInBackground
 * streams the first URL into update.apk and publishes whole percentages, which onProgressUpdate
 * copies into the popup. onPostExecute closes the popup and, when a file came back, starts an
 * install view of it. The progress field keeps the last percentage so that showDownloadApkPop can
 * show the popup again at that point. isForced decides only whether the popup can be cancelled
 * with the back key.
 */
package com.lorsadex.mobile.ui.update;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.lorsadex.game.sdk.ChituSDK;
import com.lorsadex.mobile.utils.LogUtil;
import com.lorsadex.mobile.utils.ResUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads the new APK into the app's storage, its progress in a popup, then hands it to the installer. */
public class DownloadApkTask extends AsyncTask<String, Integer, File> {

    private final boolean isForced;
    private ProgressDialog downloadApkPop;
    private int progress;

    public DownloadApkTask(boolean isForced) {
        this.isForced = isForced;
    }

    @Override
    protected void onPreExecute() {
        showDownloadApkPop();
    }

    @Override
    protected File doInBackground(String... urls) {
        Activity context = ChituSDK.getInstance().getContext();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // Any status other than 200 becomes an IOException, so the catch below logs it and the
            // task yields null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + urls[0]);
            }
            // getExternalFilesDir returns null when external storage is unavailable, and then
            // internal storage is used instead. Because the name is fixed, each download
            // overwrites the previous file.
            File dir = context.getExternalFilesDir(null);
            File apk = new File(dir != null ? dir : context.getFilesDir(), "update.apk");
            // This is -1 when the server sends no length, and then no progress is published, so
            // the bar stays where it was.
            long length = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    // The percentage is done*100/length, so 4096 of 8192 bytes gives 50. The
                    // product is computed in long, because in int it would overflow once done
                    // passes about 21 MB.
                    if (length > 0) publishProgress((int) (done * 100 / length));
                }
            }
            return apk;
        } catch (IOException e) {
            LogUtil.e("download failed: " + e);
            // null tells onPostExecute that the download failed, so it closes the popup and
            // installs nothing.
            return null;
        } finally {
            // Runs on success and on failure alike.
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Stored so that a later showDownloadApkPop restores the same value.
        progress = values[0];
        if (downloadApkPop != null) downloadApkPop.setProgress(progress);
    }

    @Override
    protected void onPostExecute(File apk) {
        // The popup was built in onPreExecute, so it is non-null here. It is closed before the
        // null check so that a failed download also closes it.
        downloadApkPop.dismiss();
        if (apk == null) return;
        LogUtil.i("downloaded " + apk + " (" + apk.length() + " bytes)");
        Intent install = new Intent(Intent.ACTION_VIEW);
        // A file Uri with the package-archive MIME type asks the system to open the APK in its
        // installer.
        install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ChituSDK.getInstance().getContext().startActivity(install);
    }

    public void showDownloadApkPop() {
        Activity context = ChituSDK.getInstance().getContext();
        // The popup is built once per task. Later calls only resync the progress and show it again
        // if it was dismissed.
        if (downloadApkPop == null) {
            downloadApkPop = new ProgressDialog(context);
            // The message id is looked up by name at runtime through ResUtil.
            downloadApkPop.setMessage(context.getString(ResUtil.getStringId(context, "chitu_str_downloading")));
            downloadApkPop.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            downloadApkPop.setMax(100);
            downloadApkPop.setCancelable(!isForced);
        }
        downloadApkPop.setProgress(progress);
        if (!downloadApkPop.isShowing()) downloadApkPop.show();
    }
}
