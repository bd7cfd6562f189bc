/*
 * Spinner adapter over a fixed list of five phone-code prefixes. Both view methods inflate the
 * same row layout and put the code at the given position into its text view. The closed view adds
 * a drawable on the right, while dropdown rows use black text and density-scaled padding instead.
 */
package com.yandex.auth.widget.music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.yandex.auth.R;

public final class MusicPhoneCodeAdapter extends BaseAdapter implements
		SpinnerAdapter {
	/**
	 * Static, so every adapter instance shares it, and the positions passed to getItem and the
	 * view methods index it directly.
	 */
	private static String[] phoneCodes = new String[] { "(067)", "(068)",
			"(096)", "(097)", "(098)" };
	private Context context;

	public MusicPhoneCodeAdapter(Context context) {
		this.context = context;
	}

	public final int getCount() {
		return phoneCodes.length;
	}

	public final Object getItem(int i) {
		return phoneCodes[i];
	}

	public final long getItemId(int i) {
		return 0;
	}

	public final View getView(int pos, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater
				.inflate(R.layout.am_spinner_adapter_music_ua, null);
		TextView textView = (TextView) rowView
				.findViewById(R.id.am_spinner_row_content);
		textView.setText(phoneCodes[pos]);
		// Only the right slot gets a drawable, and the left, top and bottom slots are cleared.
		textView.setCompoundDrawablesWithIntrinsicBounds(null, null, context
				.getResources().getDrawable(R.drawable.am_spinner_music_ua),
				null);

		return rowView;
	}

	public final View getDropDownView(int pos, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater
				.inflate(R.layout.am_spinner_adapter_music_ua, null);
		TextView textView = (TextView) rowView
				.findViewById(R.id.am_spinner_row_content);
		textView.setText(phoneCodes[pos]);
		textView.setTextColor(context.getResources().getColor(R.color.am_black));
		// Converts dp to pixels, so at density 2.0 the padding becomes 24 px left and right and 48
		// px top and bottom.
		float density = context.getResources().getDisplayMetrics().density;
		textView.setPadding((int) (12 * density), (int) (24 * density),
				(int) (12 * density), (int) (24 * density));

		return rowView;
	}
}
