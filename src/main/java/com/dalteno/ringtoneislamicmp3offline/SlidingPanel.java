/*
 * A LinearLayout that, when inflated from xml, reads an animation duration from its styled
 * attributes (300 when the attribute is absent) and loads a fade animation. It also offers a
 * listener that hides the view when an animation ends. SavedState parcels the view's visibility
 * after the superclass state, so the read and write orders must match.
 */
package com.dalteno.ringtoneislamicmp3offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * A panel that reads its animation duration from xml attributes and loads a fade animation
 */
public class SlidingPanel extends LinearLayout {

	private int duration = 300;
	private boolean animating = false;
	private Animation fadeAnimation = null;

	public SlidingPanel(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		duration = a.getInt(R.styleable.SlidingPanel_slidingPanelDuration, 300);
		// The TypedArray must be recycled once read, so the duration is read before this call.
		a.recycle();
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
	
	/**
	 * Hides the panel once an animation ends
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationStart(final Animation animation) {
		}

		@Override
		public final void onAnimationRepeat(final Animation animation) {
		}

		@Override
		public final void onAnimationEnd(final Animation animation) {
			// GONE rather than INVISIBLE, so the hidden panel also gives up its layout space.
			setVisibility(View.GONE);
		}
	};

	static class SavedState extends BaseSavedState {
		int savedVisibility;

		private SavedState(final Parcel in) {
			super(in);
			// The superclass state is read first and visibility last, mirroring writeToParcel;
			// swapping either order would misread the parcel.
			savedVisibility = in.readInt();
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(savedVisibility);
		}

		/**
		 * Android looks up this static CREATOR field to rebuild the state from a parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(final Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(final int size) {
				return new SavedState[size];
			}
		};
	}

}
