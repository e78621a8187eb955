/*
 * Exposes battery-optimization checks, removal of the app's own accounts and cancelling of a
 * notification to Dart over the "AccountManager" method channel. onAttachedToEngine creates the
 * channel and stores the application context and AccountManager that every handler relies on, so
 * it must run before any call arrives. onMethodCall routes each call by method name to one private
 * handler, and each handler answers through the Result it is given. The activity field is filled
 * only when an activity attaches, and only account removal uses it.
 */
package plugins;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kz.tele2.smartmex.R;

/**
 * BatteryAccountPlugin the plugin that helps handle
 * battery optimisation,
 * accounts and notifications from flutter side.
 */
public class BatteryAccountPlugin
        implements FlutterPlugin,
        MethodChannel.MethodCallHandler,
        ActivityAware {

    private Context context;
    private Activity activity;
    private AccountManager accountManager;
    private MethodChannel channel;

    /**
     * The system prompt opens only on Android 12 (API 31) and up, and only when the app is not
     * already exempt. In every case the method answers true, so the Dart side learns nothing about
     * what the user chose.
     */
    private void requestIgnoreBatteryOptimization(MethodChannel.Result result) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Intent intent = new Intent();
            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                // The context here is the application context, not an activity, so Android needs a
                // new-task flag to start an activity from it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The package: URI tells the settings screen which app the exemption request is
                // for.
                intent.setData(Uri.parse("package:" + packageName));
                context.startActivity(intent);
            }
        }
        result.success(true);
    }

    /**
     * Answers true when the power manager already exempts this app from battery optimization, so a
     * true reply to isAppBatteryOptimizationEnabled means exempt.
     */
    private void isBatteryOptimizationIgnored(MethodCall call, MethodChannel.Result result) {
        boolean isIgnoring;
        String packageName = context.getPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        isIgnoring = pm.isIgnoringBatteryOptimizations(packageName);
        result.success(isIgnoring);
    }

    /**
     * Looks up every account of the type named by the app_account_type string resource and asks
     * the AccountManager to remove each one. No callback is passed, so the removals are not
     * awaited and true is sent before they finish. An empty list just answers true.
     */
    private void removeAllAccounts(MethodChannel.Result result) {
        final String accountTypeName = context.getResources().getString(R.string.app_account_type);
        Account[] accounts = accountManager.getAccountsByType(accountTypeName);
        for (Account account : accounts) {
            // The removeAccount overload that takes an activity exists from API 22; older releases
            // fall back to the overload without one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                accountManager.removeAccount(account, activity, null, null);
            } else {
                accountManager.removeAccount(account, null, null);
            }
        }
        result.success(true);
    }

    private void cancelVoiceMailNotification(MethodCall call, MethodChannel.Result result) {
        // The id argument must be present and hold an integer, because it is cast and unboxed
        // directly.
        int voicemailId = (int) call.argument("id");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(voicemailId);
        }
        result.success(true);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // Dart calls reach this handler only when they use this same channel name.
        channel = new MethodChannel(binding.getFlutterEngine().getDartExecutor(), "AccountManager");
        channel.setMethodCallHandler(this);
        context = binding.getApplicationContext();
        accountManager = AccountManager.get(context);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "invokeAppBatteryOptimizationSettings":
                requestIgnoreBatteryOptimization(result);
                break;
            case "isAppBatteryOptimizationEnabled":
                isBatteryOptimizationIgnored(call, result);
                break;
            case "removeAccounts":
                removeAllAccounts(result);
                break;
            case "removeVoiceMailNotification":
                cancelVoiceMailNotification(call, result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Clearing the handler stops further calls after the engine detaches; the stored context,
        // account manager and activity are left as they are.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // The config-change callbacks below do nothing, so this reference stays as set here until
        // another attach replaces it.
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    }

    @Override
    public void onDetachedFromActivity() {
    }
}
