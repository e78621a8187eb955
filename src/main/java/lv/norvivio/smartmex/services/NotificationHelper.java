/*
 * Builds and posts the app's notifications: a collapsed custom-layout status notification, a group
 * pickup offer, a self-pickup notice and a transfer-actions notification for an active call. Each
 * builder registers its channel with NotificationManager on Android 8 and later. Before that, it
 * uses a fixed channel id with a null sound and default priority. Buttons and dismissals are wired
 * through PendingIntents, either to MainActivity or to NotificationActionsReceiver, which reads an
 * "action" extra. The pickup and self-pickup notices share id 1001, so each replaces the other,
 * while transfer actions use 1002 and can be shown alongside them.
 */
package lv.norvivio.smartmex.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kz.tele2.smartmex.R;

import lv.norvivio.smartmex.MainActivity;
import lv.norvivio.smartmex.model.CallResponse;
import lv.norvivio.smartmex.model.FeatureFlags;
import lv.norvivio.smartmex.receivers.NotificationActionsReceiver;

import app.core.ContactsLookup;

import notification.NotificationUtils;

public class NotificationHelper {

    public static final String TAG = NotificationHelper.class.getSimpleName();

    /**
     * Used for system services, resources and dpToPx. buildCollapsedNotification takes its own
     * context parameter, which shadows this field inside that method.
     */
    private final Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * Converts density-independent pixels to pixels by adding 0.5 before truncation, which rounds
     * to the nearest pixel. For example, 11 dp at density 1.5 gives 16.5 + 0.5 = 17.0, which
     * becomes 17 px.
     */
    private int dpToPx(int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Passes nulls and zeros so the status line, the number and the lost-calls counter are all
     * hidden.
     */
    public Notification createDefaultNotification(Context context, String title) {
        return buildCollapsedNotification(null, null, 0, 0, context, title);
    }

    /**
     * Fills the custom layout before building, with each optional part controlling one view. A
     * null status or number hides its view, and a non-positive lostCallsCount hides the whole
     * counter container. The same RemoteViews is used for both the collapsed and the expanded
     * view, and the status text is also the plain content text.
     */
    protected Notification buildCollapsedNotification(
            String number,
            String statusText,
            int statusTextColor,
            int lostCallsCount,
            Context context,
            String title
    ) {
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.view_collapsed_notification);

        // Stays empty when statusText is null, so the standard content text is blank in that case.
        String contentText = "";
        if (statusText != null) {
            contentText = "" + statusText;
            contentView.setTextViewText(R.id.status_text, contentText);
            contentView.setTextColor(R.id.status_text, statusTextColor);
            contentView.setViewVisibility(R.id.status_text, View.VISIBLE);
        } else {
            contentView.setViewVisibility(R.id.status_text, View.GONE);
        }

        if (number != null) {
            contentView.setTextViewText(R.id.number_text, number);
            contentView.setViewVisibility(R.id.number_text, View.VISIBLE);
        } else {
            contentView.setViewVisibility(R.id.number_text, View.GONE);
        }

        // For example, a count of 3 shows "3", while 0 or a negative count hides the container.
        if (lostCallsCount > 0) {
            contentView.setTextViewText(R.id.lost_calls_count, String.valueOf(lostCallsCount));
            contentView.setViewVisibility(R.id.lost_calls_container, View.VISIBLE);
        } else {
            contentView.setViewVisibility(R.id.lost_calls_container, View.GONE);
        }

        PendingIntent pendingIntent;
        Intent intent = new Intent(context, MainActivity.class);
        // Android 12 requires every PendingIntent to declare its mutability, so the immutable flag
        // is added from S onward; older versions get no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        }

        NotificationCompat.Builder builder;
        // Registering a channel id that already exists is allowed, so this runs on every build
        // without creating duplicates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = NotificationUtils.createServiceChannel(context);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
            builder = new NotificationCompat.Builder(context, channel.getId()).setBadgeIconType(NotificationCompat.BADGE_ICON_NONE);
        } else {
            // Below Android 8 the channel id has no effect, so sound and priority are set directly
            // on the builder instead.
            builder = new NotificationCompat.Builder(context, "ForegroundServiceHelperChannel")
                    .setSound(null)
                    .setPriority(Notification.PRIORITY_DEFAULT);
        }

        // Custom views are attached only from Android 7 (N). Below that, contentView is still
        // filled but unused, and the notification shows only the title and contentText.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder = builder.setCustomContentView(contentView)
                    .setCustomBigContentView(contentView);
        }

        // Android 11 and older get explicit padding on the notification layout
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            // Padding is set after the views are handed to the builder but before build(). Because
            // the builder holds this same RemoteViews object, build() still picks up the padding.
            contentView.setViewPadding(
                    R.id.notification_main,
                    dpToPx(8),
                    dpToPx(11),
                    dpToPx(8),
                    dpToPx(8));
        }

        // The wamp_data view is hidden in every collapsed notification, whatever arguments are
        // passed.
        contentView.setViewVisibility(R.id.wamp_data, View.GONE);
        return builder
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(contentText)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.notification_icon)
                .setColor(ContextCompat.getColor(context, R.color.black))
                .setAutoCancel(true)
                .build();
    }

    /**
     * Offers a group call pickup. Caller and destination are shown by contact name, or by the raw
     * value when the lookup returns null. The Pickup button sends the whole CallResponse to
     * NotificationActionsReceiver, and dismissing the notification reports
     * PICKUP_NOTIFICATION_CANCELED.
     */
    public void showTransferNotification(CallResponse pickupResponse) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            String callerName = ContactsLookup.getContactName(context, pickupResponse.getCaller());
            String destName = ContactsLookup.getContactName(context, pickupResponse.getDestination());
            if (callerName == null) {
                callerName = pickupResponse.getCaller();
            }
            if (destName == null) {
                destName = pickupResponse.getDestination();
            }
            String optionalContext = "";
            // For example, a target name of "Sales" appends ": Sales" to the subtitle, while a
            // null or empty name appends nothing.
            if (pickupResponse.getTargetName() != null && !pickupResponse.getTargetName().equals("")) {
                optionalContext = ": " + pickupResponse.getTargetName();
            }

            NotificationCompat.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = NotificationUtils.createTransferChannel(context);
                notificationManager.createNotificationChannel(channel);
                builder = new NotificationCompat.Builder(context, channel.getId()).setBadgeIconType(NotificationCompat.BADGE_ICON_NONE);
            } else {
                builder =
                        new NotificationCompat.Builder(context, "ForegroundServiceHelperChannel")
                                .setSound(null)
                                .setPriority(Notification.PRIORITY_DEFAULT);
            }

            Intent pickupClickHandler = new Intent(context, NotificationActionsReceiver.class);
            pickupClickHandler.putExtra("action", NotificationActionsReceiver.NotificationAction.PICKUP);
            pickupClickHandler.putExtra("CALL_RESPONSE", pickupResponse);

            PendingIntent pickupPendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // FLAG_CANCEL_CURRENT with fixed request code 13 voids the button of any earlier
                // pickup notice, because intent matching ignores extras. As a result, only the
                // newest CallResponse can be acted on.
                pickupPendingIntent = PendingIntent.getBroadcast(context, 13, pickupClickHandler, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pickupPendingIntent = PendingIntent.getBroadcast(context, 13, pickupClickHandler, PendingIntent.FLAG_CANCEL_CURRENT);
            }

            builder.addAction(0, context.getString(R.string.group_pickup), pickupPendingIntent);

            Intent cancelClickHandler = new Intent(context, NotificationActionsReceiver.class);
            cancelClickHandler.putExtra("action", NotificationActionsReceiver.NotificationAction.PICKUP_NOTIFICATION_CANCELED);

            // This broadcast fires when the user swipes the notification away, not when a button
            // is tapped.
            PendingIntent cancelPendingIntent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                cancelPendingIntent = PendingIntent.getBroadcast(context, 0, cancelClickHandler, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                cancelPendingIntent = PendingIntent.getBroadcast(context, 0, cancelClickHandler, PendingIntent.FLAG_CANCEL_CURRENT);
            }

            Notification notification = builder
                    .setDeleteIntent(cancelPendingIntent)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getResources().getString(R.string.transfer_subtitle, callerName, destName) + optionalContext)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setColor(ContextCompat.getColor(context, R.color.black))
                    .setAutoCancel(true)
                    .build();

            // Sharing id 1001 with showPickupSelfNotification means a new pickup offer replaces a
            // self-pickup notice, and the reverse.
            notificationManager.notify(1001, notification);
        }
    }

    /**
     * Shows a self-pickup notice with a subtitle and an optional context line. context_type must
     * be non-null whenever call_party_name is non-empty, because equals is called on it. Types
     * other than "employee" or "group" leave the text line visible but empty.
     */
    public void showPickupSelfNotification(String context_type, String subTitle, String call_party_name) {
        Log.d(TAG, "createPickupSelfNotification");

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.service_pickup_self);
            contentView.setTextViewText(R.id.textViewSubTitle, subTitle);

            String text;
            if (call_party_name != null && !call_party_name.equals("")) {
                if (context_type.equals("employee")) {
                    text = context.getResources().getString(R.string.pickup_context_employee, call_party_name);
                } else if (context_type.equals("group")) {
                    text = context.getResources().getString(R.string.pickup_context_group, call_party_name);
                } else {
                    text = "";
                }
                // Caps the line at 30 characters. For example, a 35-character string keeps its
                // first 27 characters plus "...", giving exactly 30.
                if (text != null && text.length() > 30) {
                    text = text.substring(0, 27) + "...";
                }

                contentView.setTextViewText(R.id.text, text);
            } else {
                contentView.setViewVisibility(R.id.text, View.GONE);
            }

            NotificationCompat.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = NotificationUtils.createTransferChannel(context);
                notificationManager.createNotificationChannel(channel);
                builder = new NotificationCompat.Builder(context, channel.getId()).setBadgeIconType(NotificationCompat.BADGE_ICON_NONE);
            } else {
                builder =
                        new NotificationCompat.Builder(context, "ForegroundServiceHelperChannel")
                                .setSound(null)
                                .setPriority(Notification.PRIORITY_DEFAULT);
            }

            // Only the collapsed custom view is set here, so no separate expanded layout is
            // supplied. Below Android 7 only the title is shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder = builder.setCustomContentView(contentView);
            }

            // Unlike the other call notifications, no content intent or delete intent is attached
            // here.
            Notification notification = builder
                    .setContentTitle(context.getString(R.string.app_name))
                    .setSmallIcon(R.drawable.notification_icon)
                    .setColor(ContextCompat.getColor(context, R.color.black))
                    .setAutoCancel(true)
                    .build();

            notificationManager.notify(1001, notification);
        }
    }

    /**
     * Shows the transfer options for an active call. Buttons are added according to the
     * FeatureFlags and the current recording state. availableFunctionsEntity must not be null,
     * since it is read before any other check.
     */
    public void showTransferActionsNotification(long callId,
                                                String caller,
                                                String destination,
                                                FeatureFlags availableFunctionsEntity,
                                                boolean isRecording) {
        // These keys are attached to any later Crashlytics crash report, so a crash can be tied to
        // the call and feature state shown here.
        FirebaseCrashlytics.getInstance().setCustomKey("callId", callId);
        FirebaseCrashlytics.getInstance().setCustomKey("caller", caller);
        FirebaseCrashlytics.getInstance().setCustomKey("destination", destination);
        FirebaseCrashlytics.getInstance().setCustomKey("isEnableATX", availableFunctionsEntity.isAtxEnabled());
        FirebaseCrashlytics.getInstance().setCustomKey("isEnableBTX", availableFunctionsEntity.isBtxEnabled());
        FirebaseCrashlytics.getInstance().setCustomKey("isEnableADHOCREC", availableFunctionsEntity.isAdhocRecEnabled());
        FirebaseCrashlytics.getInstance().setCustomKey("isRecording", isRecording);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            String callerName = ContactsLookup.getContactName(context, caller);
            if (callerName == null) {
                callerName = caller;
            }
            NotificationCompat.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = NotificationUtils.createTransferChannel(context);
                notificationManager.createNotificationChannel(channel);
                builder = new NotificationCompat.Builder(context, channel.getId()).setBadgeIconType(NotificationCompat.BADGE_ICON_NONE);
            } else {
                builder = new NotificationCompat.Builder(context, "ForegroundServiceHelperChannel").setSound(null).setPriority(Notification.PRIORITY_DEFAULT);
            }

            // The payload reaches MainActivity as the Serializable KEY_DATA extra, under the
            // "lv.norvivio.smartmex.buttons.event" action; a HashMap is Serializable. The map is
            // rebuilt for BTX rather than mutated, so the ATX intent keeps its own data.
            Map<String, Object> map = new HashMap<>();
            map.put("transfer_type", "atx");
            map.put("call_id", callId);
            map.put("SHOW_WHEN_LOCKED", true);

            Intent intent = new Intent(context, MainActivity.class);
            intent.setAction("lv.norvivio.smartmex.buttons.event");
            intent.putExtra("KEY_DATA", (Serializable) map);

            // TaskStackBuilder gives MainActivity its declared parent back stack. The ATX and BTX
            // intents match under intent comparison, which ignores extras, so they need distinct
            // request codes (11 and 12). With one shared code, FLAG_UPDATE_CURRENT would give both
            // buttons the last map written. The immutable flag is added from Android 6 (M), where
            // it exists.
            PendingIntent atxPendingIntent = TaskStackBuilder.create(context)
                    .addNextIntentWithParentStack(intent)
                    .getPendingIntent(11, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                            : PendingIntent.FLAG_UPDATE_CURRENT);

            map = new HashMap<>();
            map.put("transfer_type", "btx");
            map.put("call_id", callId);
            map.put("SHOW_WHEN_LOCKED", true);

            intent = new Intent(context, MainActivity.class);
            intent.setAction("lv.norvivio.smartmex.buttons.event");
            intent.putExtra("KEY_DATA", (Serializable) map);

            PendingIntent btxPendingIntent = TaskStackBuilder.create(context).addNextIntentWithParentStack(intent).getPendingIntent(
                    12,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                            : PendingIntent.FLAG_UPDATE_CURRENT);

            // Tapping Record sends the caller, destination, feature flags and notification id 991
            // to the receiver, using request code 14.
            Intent onNotificationClick = new Intent(context, NotificationActionsReceiver.class);
            onNotificationClick.putExtra("action", NotificationActionsReceiver.NotificationAction.RECORD);
            onNotificationClick.putExtra("destination", callId);
            onNotificationClick.putExtra("CALLER", caller);
            onNotificationClick.putExtra("DESTINATION", destination);
            onNotificationClick.putExtra("notification_id", 991);
            onNotificationClick.putExtra("AVAILABLE_FUNCTIONS_ENTITY", availableFunctionsEntity);

            PendingIntent notificationActionPendingIntent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                notificationActionPendingIntent = PendingIntent.getBroadcast(context, 14, onNotificationClick, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                notificationActionPendingIntent = PendingIntent.getBroadcast(context, 14, onNotificationClick, PendingIntent.FLAG_CANCEL_CURRENT);
            }

            // For example, with ATX enabled, BTX disabled and a recording already in progress,
            // only the ATX button appears.
            if (availableFunctionsEntity.isAtxEnabled()) {
                builder.addAction(0, context.getString(R.string.atx), atxPendingIntent);
            }
            if (availableFunctionsEntity.isBtxEnabled()) {
                builder.addAction(0, context.getString(R.string.btx), btxPendingIntent);
            }

            // Record is offered only while no recording is running and ad hoc recording is
            // enabled.
            if (!isRecording && availableFunctionsEntity.isAdhocRecEnabled()) {
                builder.addAction(0, context.getString(R.string.record), notificationActionPendingIntent);
            }

            // Dismissing the notification reports TRANSFER_NOTIFICATION_CANCELED, using its own
            // request code 15.
            Intent cancelClickHandler = new Intent(context, NotificationActionsReceiver.class);
            cancelClickHandler.putExtra("action", NotificationActionsReceiver.NotificationAction.TRANSFER_NOTIFICATION_CANCELED);

            PendingIntent cancelPendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                cancelPendingIntent = PendingIntent.getBroadcast(context, 15, cancelClickHandler, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                cancelPendingIntent = PendingIntent.getBroadcast(context, 15, cancelClickHandler, PendingIntent.FLAG_CANCEL_CURRENT);
            }

            // Only the caller is resolved to a contact name here; the destination is shown as
            // passed in.
            Notification notification = builder
                    .setDeleteIntent(cancelPendingIntent)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getResources().getString(R.string.transfer_subtitle, callerName, destination))
                    .setSmallIcon(R.drawable.notification_icon)
                    .setColor(ContextCompat.getColor(context, R.color.black))
                    .setAutoCancel(true)
                    .build();

            // Id 1002 keeps this notification separate from the 1001 pickup notices, so both can
            // be visible at once.
            notificationManager.notify(1002, notification);
        }
    }
}
