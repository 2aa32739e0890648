/*
 * Checks that LoginManager lets callers that arrive during a running login wait for it and take
 * its result, while a call made after a login has finished starts a new one.
 */
package cz.px.ks.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class LoginManagerTest {

    @Test
    void callerThatWaitedReusesTheResult() throws Exception {
        AtomicInteger logins = new AtomicInteger();
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The login counts its calls, signals that it has started, then blocks until released and
        // fails.
        LoginManager manager = new LoginManager(() -> {
            logins.incrementAndGet();
            entered.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return false;
        });
        ExecutorService pool = Executors.newFixedThreadPool(2);
        CompletableFuture<Boolean> first = CompletableFuture.supplyAsync(manager::login, pool);
        // The second call starts only once the first is inside the login.
        entered.await();
        CompletableFuture<Boolean> second = CompletableFuture.supplyAsync(manager::login, pool);
        // The pause lets the second call reach the manager while the first still runs.
        Thread.sleep(300);
        release.countDown();
        assertFalse(first.get());
        assertFalse(second.get());
        // Both calls got the first call's result from a single login.
        assertEquals(1, logins.get());
        pool.shutdown();
    }

    @Test
    void laterCallerLogsInAgain() {
        AtomicInteger logins = new AtomicInteger();
        // The first login fails and the second succeeds, so a result is not kept for calls that
        // come later.
        LoginManager manager = new LoginManager(() -> logins.incrementAndGet() > 1);
        assertFalse(manager.login());
        assertTrue(manager.login());
        assertEquals(2, logins.get());
    }
}
