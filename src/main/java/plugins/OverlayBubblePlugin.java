/*
 * Connects a Flutter method channel named "chatheads" to Android overlay-permission checks, the
 * pickup and transfer notification services, and an in-process recording broadcast.
 * onAttachedToEngine creates the channel, keeps the application context and gets the
 * LocalBroadcastManager. onAttachedToActivity keeps the activity, which is used only to open the
 * overlay settings screen. onMethodCall routes each method name to a private helper or to an
 * inline reply, and most of these answer Dart with null once the work is handed off.
 */
package plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import lv.norvivio.smartmex.model.CallResponse;
import lv.norvivio.smartmex.notifications.services.PickupNotificationsService;
import lv.norvivio.smartmex.notifications.services.TransferNotificationsService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.events.NotificationHelper;

/**
 * OverlayBubblePlugin the plugin that helps handle
 * bubble annotated views and notifications from flutter side.
 */
public class OverlayBubblePlugin
        implements FlutterPlugin,
        MethodChannel.MethodCallHandler,
        ActivityAware {

    /**
     * Application context from the engine binding. The helpers use it for permission checks, for
     * starting and stopping services, and for the broadcast manager.
     */
    private Context context;
    /**
     * Set only in onAttachedToActivity, and the config-change and detach callbacks leave it as it
     * is. Only openOverlayPermissionSettings reads it.
     */
    private Activity activity;
    private LocalBroadcastManager broadcastManager;
    private MethodChannel channel;

    /**
     * Below API 23 (M) drawing overlays needs no runtime grant, so the default true is sent. From
     * M on, the reply is whatever Settings.canDrawOverlays reports for this app.
     */
    private void checkOverlayPermission(MethodCall call, MethodChannel.Result result) {
        boolean isRequestingPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isRequestingPermission = Settings.canDrawOverlays(context);
        }
        result.success(isRequestingPermission);
    }

    /**
     * Replies with the boolean running flag that TransferNotificationsService exposes statically.
     */
    private void sendTransferBubbleStatus(MethodCall call, MethodChannel.Result result) {
        boolean isRunning = TransferNotificationsService.isRunning();
        result.success(isRunning);
    }

    /**
     * Goes through LocalBroadcastManager, so only receivers registered in this process for this
     * exact action string get the KEY_PROCEED_RECORDING=true extra.
     */
    private void sendProceedRecording() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("lv.norvivio.smartmex.buttons.recording");
        broadcastIntent.putExtra("KEY_PROCEED_RECORDING", true);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Opens the system overlay-permission page for this package only on API 23+ and only when the
     * permission is not yet granted. It replies null right away without waiting for the activity
     * result, so Dart must call isRequestOverlayPermissionEnabled afterwards to learn whether the
     * user granted it.
     */
    private void openOverlayPermissionSettings(MethodCall call, MethodChannel.Result result) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                // send user to the device settings
                Intent intent = new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.getPackageName())
                );
                activity.startActivityForResult(intent, 4454);
            }
        }
        result.success(null);
    }

    /**
     * callResponse must be a JSON string that Jackson can map onto CallResponse. Malformed JSON is
     * rethrown as IllegalArgumentException out of the handler, so no reply is sent for that call.
     * isSelfPickup is read as a boxed Boolean and is null when the argument is absent.
     */
    private void startPickupService(MethodCall call, MethodChannel.Result result) {
        ObjectMapper mapper = new ObjectMapper();
        String callResponseString = call.argument("callResponse");
        CallResponse callResponse;
        try {
            callResponse = mapper.readValue(callResponseString, CallResponse.class);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
        Boolean isSelfPickup = call.argument("isSelfPickup");
        NotificationHelper.showPickup(callResponse, context, isSelfPickup);
        result.success(null);
    }

    /**
     * A missing callId replies null and starts nothing.
     */
    private void startTransferBubble(MethodCall call, MethodChannel.Result result) {
        Object object = call.argument("callId");
        if(null == object){
            result.success(null);
            return;
        }
        // Flutter's standard codec gives a Dart int as Integer when it fits in 32 bits and as Long
        // otherwise, so the value goes through Number. For example, 42 arrives as Integer and
        // becomes 42L.
        Long callId = ((Number) object).longValue();
        NotificationHelper.startTransferBubbleService(callId, "+37100000001", "+37100000002", context, null);
        result.success(null);
    }

    /**
     * Stops the pickup service only if it reports running. The reply to Dart is sent afterwards by
     * onMethodCall.
     */
    private void stopPickup() {
        if (PickupNotificationsService.isRunning()) {
            Intent service = new Intent(context, PickupNotificationsService.class);
            context.stopService(service);
        }
    }

    private void stopTransferBubble() {
        NotificationHelper.cancelTransfer(context);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // The channel name must match the name the Dart side uses.
        channel = new MethodChannel(binding.getFlutterEngine().getDartExecutor(), "chatheads");
        channel.setMethodCallHandler(this);
        context = binding.getApplicationContext();
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // An unknown method name falls to notImplemented, which surfaces in Dart as a
        // MissingPluginException.
        switch (call.method) {
            case "requestOverlayPermission":
                openOverlayPermissionSettings(call, result);
                break;
            case "startPickupService":
                startPickupService(call, result);
                break;
            case "stopPickupService":
                stopPickup();
                result.success(null);
                break;
            case "startTransferBubbleService":
                startTransferBubble(call, result);
                break;
            case "stopTransferBubbleService":
                stopTransferBubble();
                result.success(null);
                break;
            case "isRequestOverlayPermissionEnabled":
                checkOverlayPermission(call, result);
                break;
            case "isTransferBubbleRunning":
                sendTransferBubbleStatus(call, result);
                break;
            case "proceedRecording":
                sendProceedRecording();
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Only the handler is cleared. The context, activity and broadcast manager fields keep
        // their values.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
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
