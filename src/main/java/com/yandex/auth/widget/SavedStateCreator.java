/*
 * Rebuilds PasswordStrengthBar.SavedState objects and arrays from parcels during Parcelable
 * unmarshalling.
 */
package com.yandex.auth.widget;

import android.os.Parcel;
import android.os.Parcelable;

final class SavedStateCreator implements Parcelable.Creator {
	public final Object createFromParcel(Parcel in) {
		return new PasswordStrengthBar.SavedState(in);
	}

	public final Object[] newArray(int size) {
		return new PasswordStrengthBar.SavedState[size];
	}
}
