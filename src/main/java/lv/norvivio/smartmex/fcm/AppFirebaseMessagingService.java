/*
 * Turns each push data message that has entries into a one-time background job: the event, payload
 * and send time are packed into work input data and enqueued for FcmEventWorker, so processing
 * happens outside the message callback.
 */
package lv.norvivio.smartmex.fcm;

import androidx.work.Data;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import androidx.work.WorkRequest;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * Hands incoming data messages over to {@link FcmEventWorker}.
 */
public class AppFirebaseMessagingService extends FirebaseMessagingService {
  public static final String TAG = AppFirebaseMessagingService.class.getSimpleName();

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    // Messages without data entries start no work.
    if (remoteMessage.getData().size() > 0) {
      String uri = remoteMessage.getData().get("event");
      String payload = remoteMessage.getData().get("payload");
      long sentTime = remoteMessage.getSentTime();

      // The message's "event" value is stored under the key "uri"; sentTime is the sender's
      // timestamp in milliseconds.
      Data data = new Data.Builder()
          .putString("uri", uri)
          .putString("payload", payload)
          .putLong("sent_time", sentTime)
          .build();
      WorkRequest request = new OneTimeWorkRequest.Builder(FcmEventWorker.class)
          .setInputData(data)
          .build();
      // WorkManager runs the job independently of this service's lifetime.
      WorkManager.getInstance(this).enqueue(request);
    }
  }

  @Override
  public void onNewToken(String s) {

  }
}
