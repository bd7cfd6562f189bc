/*
 * Builds a themed support-library dialog from a layout and lets the caller fill in a message and
 * two labelled buttons. The setters find their views by the fixed ids message, yes and no, so any
 * layout passed in must contain views with those ids.
 */
package ru.yandex.yandextraffic.settings;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.yandex.yandextraffic.R;

class ConfirmDialog extends AppCompatDialog {
    public ConfirmDialog(Context context, int theme) {
        this(context, theme, R.layout.settings_alert_dialog);
    }

    public ConfirmDialog(Context context, int theme, int layout) {
        super(context, theme);
        // The content view is set in the constructor, so the views exist before any setter looks
        // them up.
        setContentView(layout);
    }

    public void showMessage(Spanned html) {
        TextView textView = (TextView) findViewById(R.id.message);
        textView.setText(html);
    }

    public void setYesButton(String label, View.OnClickListener listener) {
        Button yesButton = (Button) findViewById(R.id.yes);
        yesButton.setText(label);
        yesButton.setOnClickListener(listener);
    }

    public void setNoButton(String label, View.OnClickListener listener) {
        Button noButton = (Button) findViewById(R.id.no);
        noButton.setText(label);
        noButton.setOnClickListener(listener);
    }
}
