package app.core;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ErrorRecorder {

    // Reports an error to Crashlytics under the given tag
    public void record(String tag, Object error) {
        FirebaseCrashlytics.getInstance().log(tag + ": " + error);
        if (error instanceof Throwable) {
            FirebaseCrashlytics.getInstance().recordException((Throwable) error);
        }
    }
}
