package support;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Lets the UI loop, its timers and the SDK's background threads run, as on a phone. */
public final class Ui {

	private Ui() {
	}

	/** Runs the UI loop (and its delayed tasks) until the condition holds; fails after 15 s. */
	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			ShadowLooper looper = shadowOf(Looper.getMainLooper());
			looper.idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting on the UI loop");
			}
			if (looper.getNextScheduledTaskTime().toMillis() > 0) {
				looper.idleFor(Duration.ofMillis(100));
			}
			sleep(20);
		}
	}

	/** Runs the UI loop for a while of real time, so background work that should not finish shows it. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
