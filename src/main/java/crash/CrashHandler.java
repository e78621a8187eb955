/*
 * Turns an uncaught exception into a restart of MainActivity that carries the throwable, using the
 * activity given at construction.
 */
package crash;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;

import lv.norvivio.smartmex.MainActivity;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Activity activity;

    public CrashHandler(Activity activity) {
        this.activity = activity;
    }

    // Starts MainActivity again with the crash, then ends this process
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("crash", true);
        // The throwable travels as a Serializable extra, so anything unserializable in it makes
        // starting the activity fail.
        intent.putExtra("crashThrowable", throwable);
        // CLEAR_TASK drops the crashed task's activities before the new one starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
        Process.killProcess(Process.myPid());
    }
}
