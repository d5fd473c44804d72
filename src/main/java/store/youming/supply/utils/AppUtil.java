/*
 * Reads the installed version name and runs the update check. checkVersion posts this build's
 * channel to the version endpoint on a new thread, then isNewer compares the reply with
 * getVerName's result. A newer version goes to showDownloadDialog on the UI thread; errors and an
 * up-to-date manual check end in toasts through ToastUtil, which can be called from the worker
 * thread. The instance keeps only the activity, which supplies the installed version, the
 * UI-thread hop and the dialog's context.
 */
package store.youming.supply.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import store.youming.supply.Constant;
import store.youming.supply.MyApplication;
import store.youming.supply.R;

/**
 * 应用版本和版本更新
 */
public class AppUtil {

    private static final String TAG = AppUtil.class.getSimpleName();

    private final Activity activity;

    public AppUtil(Activity activity) {
        this.activity = activity;
    }

    /**
     * 当前安装的版本名，取不到时返回 ""
     */
    public static String getVerName(Context context) {
        try {
            // The version comes from the package manager's record for this app's own package,
            // looked up with no extra flags.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
            return "";
        }
    }

    /**
     * Asks the server for the latest version of this channel on a worker thread. A newer one is
     * offered for download in a dialog; otherwise a manual check says the app is up to date.
     * Failures show the request error toast.
     *
     * @param manual 用户手动检查
     */
    public void checkVersion(boolean manual) {
        // Android forbids network calls on the main thread, so the blocking execute() below runs
        // on this new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    JSONObject paramJson = new JSONObject();
                    paramJson.put("channel", MyApplication.getInstance().getChannel());
                    // The request body is a JSON object that holds only the channel.
                    RequestBody body = RequestBody.create(paramJson.toString(), Constant.JSON);
                    Request request = new Request.Builder()
                            .url("https://backend.example/api/version/latest")
                            .addHeader("content-type", "application/json")
                            .post(body)
                            .build();
                    // try-with-resources closes the response and its body on every path, including
                    // the early returns.
                    try (Response response = client.newCall(request).execute()) {
                        if (!response.isSuccessful()) {
                            showRequestError();
                            return;
                        }
                        // Any parse failure here throws and lands in the catch below, which shows
                        // the request error toast.
                        JsonObject result = new JsonParser().parse(response.body().string()).getAsJsonObject();
                        // A reply counts only when success is present and true and versionName is
                        // present; anything else gets the same toast as an HTTP failure.
                        if (!result.has("success") || !result.get("success").getAsBoolean()
                                || !result.has("versionName")) {
                            showRequestError();
                            return;
                        }
                        String versionName = result.get("versionName").getAsString();
                        // downloadUrl is not checked first: if it is absent, get returns null, the
                        // call throws, and the catch shows the request error.
                        String downloadUrl = result.get("downloadUrl").getAsString();
                        // If getVerName returned "", any reply with a positive leading part counts
                        // as newer. For example, "2.0" against "" compares 2 with 0 and returns
                        // true.
                        if (isNewer(versionName, getVerName(activity))) {
                            // Dialogs must be built on the UI thread, so the worker hands off
                            // here.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showDownloadDialog(versionName, downloadUrl);
                                }
                            });
                        } else if (manual) {
                            ToastUtil.showToast(MyApplication.getInstance(), MyApplication.getInstance().getText(R.string.version_latest).toString());
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    showRequestError();
                }
            }
        }).start();
    }

    private void showRequestError() {
        // ToastUtil posts to the main looper, so this works from the worker thread as well as the
        // UI thread.
        ToastUtil.showToast(MyApplication.getInstance(), MyApplication.getInstance().getText(R.string.request_error).toString());
    }

    /**
     * Runs on the UI thread. Skipped when the activity is already finishing.
     */
    private void showDownloadDialog(String versionName, String downloadUrl) {
        // The request can outlast the activity, so no dialog is built for an activity that is
        // closing.
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.version_new_found, versionName))
                .setPositiveButton(R.string.download, (dialog, which) ->
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Compares dotted versions part by part as numbers; a missing part counts as 0. Example:
     * "1.0.10" is newer than "1.0.9", and "1.1" equals "1.1.0".
     */
    private static boolean isNewer(String latest, String current) {
        // getSafeStr turns null into "", and "".split gives one empty part, which versionPart
        // reads as 0.
        String[] latestParts = StringUtil.getSafeStr(latest).split("\\.");
        String[] currentParts = StringUtil.getSafeStr(current).split("\\.");
        int length = Math.max(latestParts.length, currentParts.length);
        for (int i = 0; i < length; i++) {
            long l = i < latestParts.length ? versionPart(latestParts[i]) : 0;
            long c = i < currentParts.length ? versionPart(currentParts[i]) : 0;
            // The first differing part decides the result, so "2.0" against "1.9.9" is settled at
            // part 0 (2 > 1).
            if (l != c) {
                return l > c;
            }
        }
        // Equal versions are not newer, so the current version is never offered again.
        return false;
    }

    /**
     * The leading digits of one part, e.g. "2-beta1" gives 2; a part without them gives 0.
     */
    private static long versionPart(String part) {
        int end = 0;
        // The scan stops at the first non-digit, so "3rc" yields 3 and "rc3" yields nothing.
        while (end < part.length() && part.charAt(end) >= '0' && part.charAt(end) <= '9') {
            end++;
        }
        // A run of digits too long for a long makes parseLong throw; checkVersion's catch turns
        // that into the request error toast.
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}
