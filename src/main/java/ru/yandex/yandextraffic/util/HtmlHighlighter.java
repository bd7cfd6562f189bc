/*
 * Colors the first letter of each occurrence of the city name red, then parses the text as HTML.
 */
package ru.yandex.yandextraffic.util;

import android.text.Html;
import android.text.Spanned;

public class HtmlHighlighter {
	
	public static Spanned highlight(String city, String text) {
		text = text.replace(
			city,
			"<font color=#FF5858>" + city.substring(0, 1) + "</font>" +
				city.substring(1, city.length())
		);
		return Html.fromHtml(text);
	}
}
