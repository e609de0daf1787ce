/*
 * Application.start holds the calling thread as the display thread until the workbench closes,
 * which the runner thread triggers once it has run every test. start then joins the runner and
 * reads passed and failed, which only that thread writes. The static helpers below are what the
 * test classes import.
 */
package com.lanvovik.apa.pdtools;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Runs the program's application and, once its window is open, the test methods (test*) of the
 * test classes on a thread of their own; prints "N passed, N failed" and closes the workbench.
 */
public class TestApplication implements IApplication {
	// by name: loading a class of the connection package starts the plug-in, which needs the workbench
	static final String[] TESTS = { "com.lanvovik.apa.pdtools.StartTest", "com.lanvovik.apa.pdtools.connection.ConnectionTest",
			"com.lanvovik.apa.pdtools.connection.StopTest" };
	private int passed, failed;

	public Object start(IApplicationContext context) throws Exception {
		Thread tests = new Thread(this::runTests, "tests");
		tests.start();
		new Application().start(context);
		tests.join();
		// Exit code 1 when any test failed or none passed, so an empty run counts as a failure.
		return failed == 0 && passed > 0 ? EXIT_OK : Integer.valueOf(1);
	}

	public void stop() {
	}

	private void runTests() {
		try {
			waitFor(() -> PlatformUI.isWorkbenchRunning() && ui(() -> PlatformUI.getWorkbench().getWorkbenchWindows().length > 0));
			Thread.sleep(3000); // early startup
			ui(() -> PlatformUI.getWorkbench().getIntroManager().closeIntro(PlatformUI.getWorkbench().getIntroManager().getIntro()));
			for (String name : TESTS) {
				Class<?> c = Class.forName(name);
				Method[] methods = c.getMethods();
				// getMethods returns no fixed order, so sorting by name fixes the run order within
				// a class. Classes run in TESTS order, so StopTest runs last.
				Arrays.sort(methods, Comparator.comparing(Method::getName));
				for (Method m : methods) {
					if (!m.getName().startsWith("test")) {
						continue;
					}
					try {
						// Each method gets a new instance, so anything shared between tests must
						// live in static fields.
						m.invoke(c.getConstructor().newInstance());
						passed++;
						System.out.println("PASS " + c.getSimpleName() + "." + m.getName());
					} catch (Throwable t) {
						failed++;
						// Reflection wraps the test's own exception in InvocationTargetException;
						// unwrapping it reports the AssertionError or other cause the test
						// actually threw.
						Throwable cause = t instanceof InvocationTargetException ? t.getCause() : t;
						System.out.println("FAIL " + c.getSimpleName() + "." + m.getName() + ": " + cause);
						cause.printStackTrace(System.out);
					}
				}
			}
		} catch (Throwable t) {
			// A failure outside any test method, such as a class missing from TESTS or the window
			// never opening, counts as one failure and skips the remaining tests.
			failed++;
			t.printStackTrace(System.out);
		}
		System.out.println(passed + " passed, " + failed + " failed");
		// Queued on the display thread. Once the workbench closes, Application.start returns and
		// start's join can finish.
		Display.getDefault().asyncExec(() -> PlatformUI.getWorkbench().close());
	}

	/**
	 * Off the display thread the workbench reports no active window, and while another shell has
	 * focus there may be none either, so the first window is used instead.
	 */
	public static IWorkbenchWindow window() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null
				? PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				: PlatformUI.getWorkbench().getWorkbenchWindows()[0];
	}

	/** Runs on the display thread and returns its result. */
	public static <T> T ui(Callable<T> body) {
		// Carry the result and any throwable from the display thread back to the calling thread.
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> error = new AtomicReference<>();
		Display.getDefault().syncExec(() -> {
			try {
				result.set(body.call());
			} catch (Throwable t) {
				error.set(t);
			}
		});
		// AssertionError is rethrown unchanged so check's message stays readable; any other
		// throwable is wrapped in RuntimeException.
		if (error.get() instanceof AssertionError) {
			throw (AssertionError) error.get();
		} else if (error.get() != null) {
			throw new RuntimeException(error.get());
		}
		return result.get();
	}

	public static void ui(Runnable body) {
		ui(() -> {
			body.run();
			return null;
		});
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 200 times every 100 ms, about 20 s, then tests once more, so a condition met
		// during the last sleep still passes.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		check(condition.getAsBoolean(), "condition not met in 20 s");
	}

	public static void check(boolean ok, String what) {
		if (!ok) {
			throw new AssertionError(what);
		}
	}

	public static void equal(Object expected, Object actual) {
		// Compares through String.valueOf, so the Integer 1 and "1" count as equal, and null
		// matches "null".
		check(String.valueOf(expected).equals(String.valueOf(actual)), "expected <" + expected + "> but was <" + actual + ">");
	}
}
