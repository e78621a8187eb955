package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.ServiceLoader;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.handles.HandleOptions;
import app.handles.HandleRegistry;
import app.handles.SharedHandle;
import app.io.Closeables;
import app.io.FileText;
import app.text.Strings;
import app.transport.Config;
import app.transport.Service;
import app.transport.ServiceFactory;
import io.objectbox.Property;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;
import lv.norvivio.smartmex.model.VoiceMailEntity;
import lv.norvivio.smartmex.model.VoiceMailEntityInfo;
import random.RandomBase;
import settings.Settings;
import store.DataStore;
import crash.CoroutineExceptionPreHandler;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

    @Test
    public void closeablesCloseAttachOrRethrowAndTextIsReadAndJoined() throws IOException {
        boolean[] closed = new boolean[1];
        // With no primary failure and a clean close, nothing is thrown.
        Closeables.closeQuietly(() -> closed[0] = true, null);
        assertTrue(closed[0]);

        IOException failure = new IOException("close failed");
        Closeable failing = () -> {
            throw failure;
        };
        Throwable primary = new IllegalStateException("read failed");
        // A close failure is attached to the primary as suppressed, not thrown.
        Closeables.closeQuietly(failing, primary);
        assertSame(failure, primary.getSuppressed()[0]);
        try {
            // With no primary failure, the close failure itself is thrown.
            Closeables.closeQuietly(failing, null);
            throw new AssertionError("the close failure was swallowed");
        } catch (Throwable thrown) {
            assertSame(failure, thrown);
        }

        File file = File.createTempFile("smartmex", ".txt");
        // Non-ASCII text checks that readText decodes UTF-8.
        Files.write(file.toPath(), "Rīga\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("Rīga\n", FileText.readText(file));

        // A null element becomes an empty field. An empty iterable gives "", and a null one gives
        // null.
        assertEquals("a,,c", Strings.joinIterable(Arrays.asList("a", null, "c"), ","));
        assertEquals("a", Strings.joinIterable(Collections.singletonList("a"), ","));
        assertEquals("", Strings.joinIterable(Collections.emptyList(), ","));
        assertNull(Strings.joinIterable(null, ","));
    }

    @Test
    public void randomFactoryAndHandlesReturnWhatTheirCodeSays() {
        RandomBase random = new RandomBase() {
            private final Random source = new Random(7);

            @Override
            public Random getRandom() {
                return source;
            }

            @Override
            public int nextBits(int bitCount) {
                // For the same seed state, nextInt() >>> (32 - n) gives the same bits as Random's
                // protected next(n). That is why results can be compared with a plain Random
                // seeded 7.
                return source.nextInt() >>> (32 - bitCount);
            }
        };
        Random expected = new Random(7);
        assertEquals(expected.nextInt(), random.nextInt());
        assertEquals(expected.nextInt(10), random.nextInt(10));

        List<String> asked = new ArrayList<>();
        Executor executor = Runnable::run;
        // Each get() calls the four suppliers in this order; null results are accepted.
        ServiceFactory factory = ServiceFactory.create(
                () -> { asked.add("executor"); return executor; },
                () -> { asked.add("dataSource"); return (DataStore) null; },
                () -> { asked.add("repository"); return (Config) null; },
                () -> { asked.add("settings"); return (Settings) null; });
        Service first = factory.get();
        // Every get() builds a new Service and asks all four suppliers again.
        assertNotSame(first, factory.get());
        assertEquals(Arrays.asList("executor", "dataSource", "repository", "settings",
                "executor", "dataSource", "repository", "settings"), asked);

        assertNotNull(HandleRegistry.get());
        assertSame(HandleRegistry.get(), HandleRegistry.get());
        SharedHandle handle = SharedHandle.getInstance(true, new HandleOptions());
        // Later calls return the existing instance, whatever flag and options are passed.
        assertSame(handle, SharedHandle.getInstance(false, null));
        handle.close();
    }

    @Test
    public void coroutineExceptionHandlerIsFoundAndPassesNothingOnOutsideApi26And27() {
        CoroutineExceptionHandler found = null;
        // Found only if the class is registered as a ServiceLoader provider of
        // CoroutineExceptionHandler.
        for (CoroutineExceptionHandler handler : ServiceLoader.load(CoroutineExceptionHandler.class)) {
            if (handler instanceof CoroutineExceptionPreHandler) {
                found = handler;
            }
        }
        assertNotNull(found);
        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler is swapped so anything passed on is captured, then restored in
        // finally. The empty check holds only at an SDK level other than 26 or 27.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaught.add(error));
        try {
            found.handleException(EmptyCoroutineContext.INSTANCE, new IllegalStateException("in a coroutine"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertTrue(uncaught.isEmpty());
    }

    @Test
    public void voiceMailPropertiesNameTheEntityFields() throws NoSuchFieldException {
        for (Property<VoiceMailEntity> property : VoiceMailEntityInfo.INSTANCE.getAllProperties()) {
            // The property name is the failure message. Each property must name a declared field
            // of the same type.
            assertEquals(property.name, property.type,
                    VoiceMailEntity.class.getDeclaredField(property.name).getType());
        }
        assertTrue(VoiceMailEntityInfo.INSTANCE.getIdProperty().isId);
    }
}
