/*
 * A LinearLayout whose slide duration comes from the SlidingPanel styleable attributes, with a
 * fade animation loaded from resources. It also holds an animation listener that hides the panel
 * with GONE once an animation ends. A nested saved-state class carries one int through a Parcel
 * after the base view state.
 */
package com.evretec.laser.sounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    /**
     * Stays 300 unless the layout sets the slideDuration attribute, since the constructor
     * overwrites it with the attribute value.
     */
    private int slideDuration = 300;
    private boolean expanded = false;
    private Animation fadeAnimation = null;

    // Listeners
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE removes the panel from layout as well as hiding it, so neighbouring views take
            // back its space once the animation ends.
            setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // The default of 300 matches the field initialiser.
        slideDuration = attributes.getInt(R.styleable.SlidingPanel_slideDuration, 300);
        // Returns the TypedArray to the shared pool, so it must come after the last read from it.
        attributes.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Store the state of the object so it can be stored between screen rotations
     */
    static class SavedState extends BaseSavedState {
        @SuppressWarnings("UnusedDeclaration")
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int savedValue;

        private SavedState(Parcel in) {
            super(in);
            // Must read in the same order that writeToParcel writes, right after the base state,
            // or the restored value is misaligned.
            savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(savedValue);
        }
    }
}
