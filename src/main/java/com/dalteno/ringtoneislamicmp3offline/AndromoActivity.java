/*
 * Sets up the frame that subclasses share. onCreate first calls the subclass's setContentView. It
 * then installs R.id.toolbar as the support action bar and shows Up when isParentReachable or
 * isDetailActivity returns true. onPostCreate passes the theme's colorPrimary to
 * onToolbarSwatchReady and can tint the status bar. Tapping Up resolves a parent class from
 * getParentClassNamesArray, starts it if one loads, and finishes this activity.
 */
package com.dalteno.ringtoneislamicmp3offline;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: the toolbar as support action bar, Up to the parent class named by
 * getParentClassNamesArray(), and the toolbar colour hook.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	private static final String TAG = "AndromoActivity";

	/**
	 * Tells whether an activity can navigate up to a parent activity.
	 */
	public static class AndromoActivityHelper {
		public AndromoActivityHelper() {
		}

		/**
		 * Returns true only for an AndromoActivity with at least one parent name that
		 * Class.forName can load; any other Activity gives false.
		 */
		public boolean isParentReachable(final Activity a, final String themeFamily) {
			if (!(a instanceof AndromoActivity)) {
				return false;
			}
			return findParentClass((AndromoActivity) a) != null;
		}
	}

	/**
	 * Tries the names in array order and returns the first class that loads, logging each missing
	 * one. For {"x.Missing", "x.Main"} it returns x.Main. A null array, an empty array or no
	 * loadable name gives null.
	 */
	private static Class<?> findParentClass(final AndromoActivity a) {
		final String[] names = a.getParentClassNamesArray();
		if (names != null) {
			for (final String name : names) {
				try {
					return Class.forName(name);
				} catch (final ClassNotFoundException e) {
					Log.d(TAG, "Parent class not found: " + name);
				}
			}
		}
		return null;
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * The default empty array makes findParentClass return null, so Up only finishes the activity.
	 */
	public String[] getParentClassNamesArray() {
		return new String[] {};
	}

	/**
	 * Only this method and isDetailActivity decide, in onCreate, whether the Up arrow is shown.
	 */
	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected void onToolbarSwatchReady(final int backgroundColor, final int titleColor) {
	}

	/**
	 * When there is no support action bar, for example with isToolbarEnabled false, it falls back
	 * to the activity's own title.
	 */
	protected void setToolbarTitle(final int resId) {
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		} else {
			setTitle(resId);
		}
	}

	/**
	 * Passes only the menu to the platform default.
	 */
	protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean addCommonItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The subclass layout must be in place before findViewById(R.id.toolbar), or the toolbar
		// lookup finds nothing.
		setContentView();
		if (isToolbarEnabled()) {
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			final ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
			}
		}
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// -1 is the fallback when colorPrimary cannot be resolved, and the title colour is always
		// passed as -1.
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary, -1), -1);
		if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Window.setStatusBarColor exists only from Lollipop on. The current colour is the
			// fallback, so a missing colorPrimaryDark leaves the status bar unchanged.
			getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark, getWindow().getStatusBarColor()));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "Showing " + getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			final Class<?> parent = findParentClass(this);
			if (parent != null) {
				final Intent intent = new Intent(this, parent);
				// CLEAR_TOP returns to an existing instance of the parent in the task and removes
				// the activities above it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			// Finishing happens even when no parent class loaded, so Up then acts like Back.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
