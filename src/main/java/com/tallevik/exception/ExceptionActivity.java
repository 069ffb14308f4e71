/*
 * Full-screen error page opened by ExceptionManager.goToErrorPage. It shows the error text from
 * the "stackTraceString" extra and the time from the "errorTime" extra. Every label comes from the
 * shared I18n translator. The details button shows or hides the error text. Restart relaunches the
 * app's launch activity and kills this process; quit only kills the process.
 */
package com.tallevik.exception;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tallevik.R;
import com.tallevik.util.I18n;

import io.sentry.Sentry;

public class ExceptionActivity extends Activity {
    private static final I18n i18n = I18n.share();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_exception);
        ((TextView) findViewById(R.id.system_error_title)).setText(i18n.t("exception_info"));
        final Button showDetailsButton = findViewById(R.id.show_details_button);
        showDetailsButton.setText(i18n.t("exception_show"));
        final Button restartButton = findViewById(R.id.restart_button);
        restartButton.setText(i18n.t("restart_app"));
        final Button quitButton = findViewById(R.id.quit_button);
        quitButton.setText(i18n.t("quit"));

        // Both extras are set by goToErrorPage. A missing errorTime shows as the text "null" after
        // the label, because of string concatenation.
        final String stackTraceString = getIntent().getStringExtra("stackTraceString");
        final TextView stackTraceTextView = findViewById(R.id.stack_trace_text_view);
        stackTraceTextView.setText(stackTraceString);
        final String curDate = getIntent().getStringExtra("errorTime");
        ((TextView)findViewById(R.id.error_time)).setText(i18n.t("exception_time") + curDate);

        // Toggles between VISIBLE and GONE and switches the button label to match, so the label
        // always names the next action.
        showDetailsButton.setOnClickListener(v -> {
            /*Show or hide details */
            if (stackTraceTextView.getVisibility() == View.VISIBLE) {
                stackTraceTextView.setVisibility(View.GONE);
                showDetailsButton.setText(i18n.t("exception_show"));
            } else {
                stackTraceTextView.setVisibility(View.VISIBLE);
                showDetailsButton.setText(i18n.t("exception_hide"));
            }
        });

        restartButton.setOnClickListener(v -> {
            final Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // There is no launch intent if the package declares no launcher activity. The failure
            // is reported to Sentry and the button then behaves like quit.
            if (launchIntent == null) {
                Sentry.captureMessage("Restart app failed");
            } else {
                // CLEAR_TOP makes the relaunched activity replace any instance of it already in
                // the task instead of stacking on top of it.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launchIntent);
            }

            // The process is killed whether or not a relaunch was started.
            android.os.Process.killProcess(android.os.Process.myPid());
        });

        quitButton.setOnClickListener(v -> {
            android.os.Process.killProcess(android.os.Process.myPid());
        });
    }
}
