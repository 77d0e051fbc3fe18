/*
 * Checks under Robolectric that the custom views take their settings from XML attribute sets, and
 * that the app's Glide instance decodes bitmaps as ARGB_8888. Members that are not public are read
 * through reflection, so renaming them on either side breaks these tests without a compile error.
 */
package com.dalteno.ringtoneislamicmp3offline;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void slidingPanelReadsItsDurationFromXml() throws Exception {
		final SlidingPanel panel = new SlidingPanel(context,
				Robolectric.buildAttributeSet().addAttribute(R.attr.slidingPanelDuration, "450").build());
		// The duration field is private, so reflection reads the value the constructor parsed from
		// the attribute "450".
		final Field duration = SlidingPanel.class.getDeclaredField("duration");
		duration.setAccessible(true);
		assertEquals(450, duration.getInt(panel));
	}

	@Test
	public void tintableImageViewTintsWithAColourOrAColourResource() {
		final TintableImageView plain = new TintableImageView(context,
				Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#FF0000").build());
		// The filter objects are compared for equality, so the tint must be applied as an SRC_IN
		// filter. The second view shows that a colour resource reference resolves to the same kind
		// of filter as a literal colour.
		assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), plain.getColorFilter());
		final TintableImageView fromResource = new TintableImageView(context,
				Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "@android:color/white").build());
		assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), fromResource.getColorFilter());
	}

	@Test
	public void glideBuiltForTheAppDecodesWithAlpha() throws Exception {
		// getDecodeFormat is not public on Glide. Glide.get(context) returns the app-wide
		// instance, built with the app's configuration, before the method is invoked on it.
		final Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(context)));
	}
}
