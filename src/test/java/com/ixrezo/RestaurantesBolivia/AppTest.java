package com.ixrezo.RestaurantesBolivia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;

import stubserver.StubServer;

/**
 * Base of the app's tests: the stub web service runs, with its seed data, before each test.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

	@Before
	public void startServer() {
		StubServer.start();
		StubServer.reset();
	}

	/**
	 * Lets the main looper and the app's worker threads run until the condition holds (10 s at most).
	 */
	protected static void waitUntil(String what, Callable<Boolean> condition) {
		long deadline = System.currentTimeMillis() + 10000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > deadline) {
					fail("timed out waiting until " + what);
				}
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
	}
}
