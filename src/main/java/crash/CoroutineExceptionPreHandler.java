/*
 * Coroutine exception handler that acts only on API 26 and 27. There it finds a static Thread
 * method by reflection, calls it to get the platform pre-handler and forwards the exception to it
 * on the current thread. The reflective lookup result, including a failed lookup, is cached in a
 * volatile field and reused on later calls. On other API levels, or when no pre-handler is found,
 * the exception goes no further here.
 */
package crash;

import android.os.Build;

import kotlin.coroutines.CoroutineContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlinx.coroutines.CoroutineExceptionHandler;

/**
 * Exception handler that passes exceptions to the platform's uncaught exception pre-handler
 * on API levels 26 and 27.
 */
public final class CoroutineExceptionPreHandler
    extends kotlin.coroutines.AbstractCoroutineContextElement
    implements CoroutineExceptionHandler {
    // Holds this until the pre-handler lookup has run, then the found method or null
    private volatile Object preHandlerMethod;

    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        Thread.UncaughtExceptionHandler preHandler = null;
        Object result;
        int sdkInt = Build.VERSION.SDK_INT;
        // O is API 26 and P is API 28, so this range covers 26 and 27.
        if (Build.VERSION_CODES.O <= sdkInt && sdkInt < Build.VERSION_CODES.P) {
            Method method = findPreHandler();
            if (method != null) {
                try {
                    // The receiver is null because findPreHandler accepts only public static
                    // methods.
                    result = method.invoke(null);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    result = null;
                }
            } else {
                result = null;
            }

            // Any other result, including null, leaves preHandler null, and nothing is forwarded.
            if (result instanceof Thread.UncaughtExceptionHandler) {
                preHandler = (Thread.UncaughtExceptionHandler) result;
            }

            if (preHandler != null) {
                preHandler.uncaughtException(Thread.currentThread(), exception);
            }
        }

    }

    private final Method findPreHandler() {
        Object cached = this.preHandlerMethod;
        // Any value other than this sentinel means the lookup already ran, and a cached null comes
        // back as null so the lookup is not retried.
        if (cached != this) {
            return (Method) cached;
        } else {
            Method preHandler = null;

            // Any Throwable from the lookup, such as a missing method, is swallowed and the method
            // is treated as absent.
            try {
                Method declaredMethod = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
                boolean isPublicStatic = Modifier.isPublic(declaredMethod.getModifiers()) && Modifier.isStatic(declaredMethod.getModifiers());
                if (isPublicStatic) {
                    preHandler = declaredMethod;
                }
            } catch (Throwable e) {
            }

            this.preHandlerMethod = preHandler;
            return preHandler;
        }
    }

    public CoroutineExceptionPreHandler() {
        // Registers under CoroutineExceptionHandler.Key, the context slot that coroutines check
        // for an exception handler.
        super(CoroutineExceptionHandler.Key);
        // Stores this as the sentinel that marks the lookup as not yet done.
        this.preHandlerMethod = this;
    }
}
