package app.errors;

import android.content.Context;

import java.util.List;

import app.core.FileLogger;

import lv.norvivio.smartmex.MainActivity;

import ws.wamp.jawampa.ApplicationError;

public class ErrorReporter {

    private static ErrorReporter instance;

    private final Context context;

    private ErrorReporter(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        instance = new ErrorReporter(context);
    }

    public static ErrorReporter getInstance() {
        return instance;
    }

    // A WAMP application error gives its uri and arguments, any other throwable its message
    public ErrorInfo report(Throwable throwable, String method) {
        ErrorInfo errorInfo;
        if (throwable instanceof ApplicationError) {
            ApplicationError error = (ApplicationError) throwable;
            List<?> details = error.arguments() == null ? null
                    : MainActivity.getObjectMapper().convertValue(error.arguments(), List.class);
            errorInfo = new ErrorInfo(error.uri(), details);
        } else {
            errorInfo = new ErrorInfo(throwable.getMessage(), null);
        }
        FileLogger.getInstance().log(context, -1, method + " error", errorInfo.getMessage());
        return errorInfo;
    }
}
