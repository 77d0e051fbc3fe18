/*
 * An ImageView that colours its drawable with a tint from xml or code, applied as a colour filter
 * using SRC_IN by default. The constructors read the tint attribute and apply it at once. On each
 * drawable state change, such as pressed or focused, a stateful tint is resolved again so the
 * colour follows the state.
 */
package com.dalteno.ringtoneislamicmp3offline;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A tintable ImageView. Automatically loads the tint from xml when used in xml
 * layout definitions.
 */
public class TintableImageView extends ImageView {
	
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    
	public TintableImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		readAttributes(context, attrs, defStyleAttr);
	}
	
	public TintableImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}
	
	private void applyTint() {
		if (tintList != null) {
			// Picks the colour for the current drawable state, falling back to 0 (transparent)
			// when no state matches.
			final int tintColor = tintList.getColorForState(getDrawableState(), 0);
			setColorFilter(tintColor, tintMode);
		}
	}
	
	private void readAttributes(final Context c, final AttributeSet attrs, final int defStyleAttr) {
		// A missing colour resource leaves the view untinted instead of failing inflation.
		try {
			if (c != null) {
		        final TintTypedArray a = TintTypedArray.obtainStyledAttributes(c, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
		        final int resId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
		        // A non-zero id is resolved through AppCompatResources; otherwise the attribute
		        // may hold an inline colour, read directly.
		        if (resId != 0) {
		        	tintList = AppCompatResources.getColorStateList(c, resId);
		        } else {
			        tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
		        }
		        a.recycle();
		        applyTint();
			}
		} catch (Resources.NotFoundException e) {
		}
	}
	
    public final void setTint(final ColorStateList tint, final PorterDuff.Mode tintMode) {
        tintList = tint;
        this.tintMode = tintMode;
        if (tint != null) {
			final int tintColor = tint.getColorForState(getDrawableState(), 0);
			super.setColorFilter(tintColor, tintMode);
			invalidate();
        } else {
            // A null tint removes the filter, so the drawable shows its own colours.
            super.clearColorFilter();
        }
    }
    
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list has a single colour, so re-applying it on state changes is skipped.
        if (tintList != null && tintList.isStateful()) {
        	applyTint();
        }
    }
}
