/*
 * WorkManager worker that hands an event received through FCM to WampService's event dispatcher.
 * Its input data carries the event name ("uri"), its payload and the send time. doWork starts the
 * service if needed and binds. The dispatch itself runs later in onServiceConnected, which takes
 * the dispatcher, sends the event and unbinds.
 */
package lv.norvivio.smartmex.fcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import app.core.ServiceUtils;
import app.events.EventType;
import app.events.EventsMapper;

import lv.norvivio.smartmex.services.WampService;

import rx.Subscriber;
import rx.functions.Action0;

public class FcmEventWorker extends Worker {

  private final Context appContext;
  private String uri;
  private String payload;
  /**
   * Milliseconds since the epoch; -1 when "sent_time" is absent.
   */
  private long sentTime;
  private EventsMapper eventSender;

  protected boolean connected;
  protected WampService wampService;

  protected ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // Bound to WampService, keep its instance
      WampService.WampBinder binder = (WampService.WampBinder) service;
      wampService = binder.getService();
      connected = true;
      eventSender = wampService.getEventDispatcher();
      dispatchEvent();
      // Unbinds right after handleEvent returns; the subscription made there keeps running on its
      // own.
      appContext.unbindService(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      connected  = false;
    }
  };


  public FcmEventWorker(Context context, WorkerParameters workerParameters) {
    super(context, workerParameters);

    appContext = context;

    // With null parameters uri and payload stay null, so dispatchEvent finds no event type and
    // sends nothing.
    if (workerParameters != null) {
      Data data = workerParameters.getInputData();
      this.uri = data.getString("uri");
      this.payload = data.getString("payload");
      this.sentTime = data.getLong("sent_time", -1);
    }
  }

  private void dispatchEvent() {
    // The dispatcher is only set on connection, so nothing is sent before then.
    if (eventSender == null)
      return;

    // Do not send incoming event request if it was sent more than 2 minutes ago
    if ("com.norvivio.smartmex.events.origination.request".equals(uri)) {
      TimeZone tz = Calendar.getInstance().getTimeZone();
      SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
      Calendar cal = f.getCalendar();
      cal.setTimeInMillis(sentTime);
      f.setTimeZone(tz);
      long currentMillis = System.currentTimeMillis();
      long messageMillis = f.getCalendar().getTimeInMillis();

      if (currentMillis - messageMillis > 120000L)
        return;
    }

    // Names that map to no EventType are ignored.
    EventType eventType = EventType.fromEventName(uri);

    if (eventType == null) {
      return;
    }

    // Tags the event with source "fcm"; emitted values are ignored and errors are only printed.
    eventSender.handleEvent(eventType, payload, "fcm")
        .doOnTerminate(new Action0() {
      @Override
      public void call() {}
    }).subscribe(new Subscriber<String>() {
      @Override
      public void onNext(String provider) {
      }

      @Override
      public void onCompleted() {}

      @Override
      public void onError(Throwable throwable) {
        throwable.printStackTrace();
      }
    });
  }

  @Override
  public ListenableWorker.Result doWork() {
    {   // Ensure WampService is running
      Intent intent = new Intent(appContext, WampService.class);

      if (!ServiceUtils.isServiceRunning(appContext, WampService.class)) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          appContext.startForegroundService(intent);
        } else {
          appContext.startService(intent);
        }
      }

      appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    return ListenableWorker.Result.success();
  }
}
