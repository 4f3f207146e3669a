/*
 * Each call queues the code with runLater and blocks the test thread for up to 30 seconds, waiting
 * for its value or its error.
 */
package mellera;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/** Starts the JavaFX toolkit once (headless through Monocle) and runs test code on its thread. */
public final class FxTestSupport {

    private static boolean started;

    private FxTestSupport() {
    }

    /**
     * synchronized keeps two callers from starting the toolkit twice, which Platform.startup
     * refuses.
     */
    public static synchronized <T> T onFx(Callable<T> code) throws Exception {
        if (!started) {
            CompletableFuture<Void> ready = new CompletableFuture<>();
            Platform.startup(() -> ready.complete(null));
            // Without this, closing the last window, as DemoTest does, would end the toolkit for
            // later tests.
            Platform.setImplicitExit(false);
            ready.get(30, TimeUnit.SECONDS);
            started = true;
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(code.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get(30, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            // Unwraps an Exception thrown by the code; an Error such as a failed assertion stays
            // wrapped in the ExecutionException.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
