/*
 * A progress bar whose progress drawable follows a password strength level, from 1 (NONE) to 4
 * (STRONG). setPasswordStrength records the level and swaps the drawable for WEAK, MEDIUM or
 * STRONG. When instance state is saved, the level travels as a zero-based index inside SavedState.
 * On restore, Strength.fromIndex turns the index back into a level and applies it again.
 */
package com.yandex.auth.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.yandex.auth.R;

public class PasswordStrengthBar extends ProgressBar {

    public static final class Strength {
        public static final int NONE = 1;
        public static final int WEAK = 2;
        public static final int MEDIUM = 3;
        public static final int STRONG = 4;

        protected Strength() {
        }

        private static final int[] strengthsCache = new int[]{NONE, WEAK, MEDIUM, STRONG};

        public static int fromIndex(int value) {
            // Maps a zero-based index to a level, so 2 gives MEDIUM, and an index of 4 or more
            // gives NONE.
            return value < strengthsCache.length ? strengthsCache[value] : NONE;
        }
    }

    private int passwordStrength = Strength.NONE;

    public PasswordStrengthBar(Context context) {
        super(context);
    }

    public PasswordStrengthBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PasswordStrengthBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPasswordStrength(int strength) {
        passwordStrength = strength;
        // NONE and unknown values only update the stored field, and the drawable set earlier stays
        // in place.
        switch (strength) {
            case Strength.WEAK:
                setProgressDrawable(getResources().getDrawable(R.drawable.ui_kit_weak_password));
                break;
            case Strength.MEDIUM:
                setProgressDrawable(getResources().getDrawable(R.drawable.ui_kit_medium_password));
                break;
            case Strength.STRONG:
                setProgressDrawable(getResources().getDrawable(R.drawable.ui_kit_strong_password));
                break;
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        // Stored zero-based, so MEDIUM (3) is saved as 2, which is what fromIndex expects on
        // restore.
        ss.strength = passwordStrength - 1;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Expects the SavedState built by onSaveInstanceState; any other Parcelable type makes
        // this cast throw ClassCastException.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        setPasswordStrength(Strength.fromIndex(ss.strength));
    }

    /**
     * Saved view state holding the zero-based strength index.
     */
    static final class SavedState extends BaseSavedState {
        int strength;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in) {
            super(in);
            // Reads the index after the superclass state, in the same order that writeToParcel
            // writes them.
            strength = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(strength);
        }

        /**
         * Used when unparceling to rebuild SavedState objects from a parcel.
         */
        public static final Creator<SavedState> CREATOR = new SavedStateCreator();
    }
}
