/*
 * Shows a WebView's JavaScript alert, confirm and prompt requests as native dialogs, one at a
 * time, and settles each JsResult from the button, back or outside-tap path taken. The current
 * field tracks the open dialog: a new request while one is open is cancelled at once, and close()
 * cancels the open one. Labels come from a context switched to the locale tag stored in
 * preferences, while styling and sizing use the activity and its display density.
 */
package hk.brinotix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.Locale;

final class PageDialogs {
    enum Kind {
        ALERT,
        CONFIRM,
        PROMPT
    }

    private final Activity activity;
    private AlertDialog current;

    PageDialogs(Activity activity) { this.activity = activity; }

    /**
     * Converts dp to pixels, e.g. 24 dp at density 2.0 gives 48.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * An empty stored tag keeps the activity's own locale.
     */
    private Context labels() {
        String tag = activity.getSharedPreferences("gsj-app", Context.MODE_PRIVATE).getString("locale", "");
        if (tag.isEmpty()) return activity;
        Configuration configuration = new Configuration(activity.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(tag));
        return activity.createConfigurationContext(configuration);
    }

    void close() {
        // Cancelling runs the cancel listener, which settles the pending result and clears
        // current.
        if (current != null) current.cancel();
    }

    boolean show(Kind kind, String message, String value, JsResult result) {
        // Returning true tells the caller the request was handled, even though it was refused.
        if (current != null || activity.isFinishing() || activity.isDestroyed()) {
            result.cancel();
            return true;
        }
        Context context = labels();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.GsjPageDialog);
        builder.setTitle(context.getString(R.string.app_name))
            .setIcon(R.mipmap.ic_launcher)
            .setMessage(message);
        EditText field = null;
        if (kind == Kind.PROMPT) {
            field = new EditText(builder.getContext());
            field.setSingleLine();
            field.setContentDescription(message);
            field.setText(value);
            field.setSelection(field.length());
            FrameLayout frame = new FrameLayout(builder.getContext());
            frame.setPadding(dp(24), dp(4), dp(24), dp(4));
            frame.addView(field);
            builder.setView(frame);
        }
        // Effectively final copy so the button lambda can capture it.
        EditText input = field;
        builder.setPositiveButton(context.getString(
                kind == Kind.ALERT ? R.string.dialog_ack : android.R.string.ok), (dialog, button) -> {
            current = null;
            if (input == null) result.confirm();
            else ((JsPromptResult) result).confirm(input.getText().toString());
        });
        if (kind != Kind.ALERT) builder.setNegativeButton(context.getString(android.R.string.cancel), (dialog, button) -> {
            current = null;
            result.cancel();
        });
        AlertDialog dialog = builder.create();
        // Back or outside tap counts as acknowledged for an alert and as refused otherwise; the
        // identity check keeps a newer dialog from being cleared.
        dialog.setOnCancelListener(ended -> {
            if (current == dialog) current = null;
            if (kind == Kind.ALERT) result.confirm();
            else result.cancel();
        });
        dialog.setOnDismissListener(ended -> {
            if (current == dialog) current = null;
        });
        // Set before show() so a request arriving during showing is refused.
        current = dialog;
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            int available = activity.getWindow().getDecorView().getWidth();
            // Width is the decor width minus 24 dp, capped at 440 dp; e.g. 360 px at density 1
            // gives 336 px. Skipped when the decor is 64 dp wide or less, such as before layout.
            if (available > dp(64)) window.setLayout(Math.min(available - dp(24), dp(440)), ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Buttons exist only after show().
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setAllCaps(false);
        positive.setBackgroundResource(R.drawable.dialog_action);
        positive.setTextColor(activity.getColor(R.color.dialog_action_text));
        positive.setMinHeight(dp(48));
        positive.setPadding(dp(18), 0, dp(18), 0);
        Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // Only CONFIRM and PROMPT set a negative button.
        if (negative != null && negative.getVisibility() == View.VISIBLE) {
            negative.setAllCaps(false);
            negative.setMinHeight(dp(48));
        }
        return true;
    }
}
