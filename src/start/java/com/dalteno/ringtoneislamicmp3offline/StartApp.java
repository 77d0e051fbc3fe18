/*
 * Starts the app under Robolectric the way a device would. The real AudioService is bound, the
 * launcher is set up and, when start.entry is all digits, that list row is tapped and the activity
 * it starts is built from the same intent. The screen that ends up shown then has its visible
 * texts printed and is drawn into a 480 by 800 PNG.
 */
package com.dalteno.ringtoneislamicmp3offline;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start in its host, Robolectric: launches the launcher, taps the entry given by
 * -Dstart.entry=N when set, prints the texts the resulting screen shows and writes
 * target/start.png. Run: mvn -B test -Dtest=StartApp [-Dstart.entry=N]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The host binds the audio screens' AudioService as a device would: its real binder.
		final Application app = RuntimeEnvironment.getApplication();
		// Building the service through Robolectric runs its onCreate, so the binder registered
		// below belongs to a created service.
		final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audio.onBind(new Intent()));
		// bindService then calls onServiceConnected straight away instead of posting it, so each
		// screen is connected by the time setupActivity returns.
		Shadows.shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
		Activity shown = Robolectric.setupActivity(MainActivity.class);
		final String entry = System.getProperty("start.entry", "");
		// Only an all-digit value such as "3" selects a row; a missing property or a value like
		// "-1" skips the tap, and the launcher is what gets printed.
		if (entry.matches("\\d+")) {
			final ListView list = findList(shown.getWindow().getDecorView());
			final int position = Integer.parseInt(entry);
			// performItemClick needs a row view, so one is made from the adapter; the position is
			// also passed as the id, so entry 2 clicks position 2 with id 2.
			list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
			final Intent next = Shadows.shadowOf(shown).getNextStartedActivity();
			if (next == null) {
				System.out.println("No activity was started.");
			} else if (next.getComponent() != null) {
				// The explicit intent is turned back into a class and set up with that same intent
				// so the screen sees its extras; idling the main looper then runs what it posted
				// during setup.
				shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
				ShadowLooper.idleMainLooper();
			} else {
				System.out.println("Started: " + next);
			}
		}
		System.out.println("Screen: " + shown.getClass().getSimpleName());
		printTexts(shown.getWindow().getDecorView());
		writeScreenshot(shown.getWindow().getDecorView(), new File("target/start.png"));
	}

	/**
	 * Depth-first: a view is checked before its children, and the first ListView reached wins;
	 * null when the tree holds none.
	 */
	private static ListView findList(final View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				final ListView found = findList(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void printTexts(final View view) {
		// Skipping a hidden view also skips its whole subtree; empty texts are left out as well.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static void writeScreenshot(final View root, final File file) throws Exception {
		// Exact 480 by 800 specs force a full measure and layout, so the PNG always has that size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
