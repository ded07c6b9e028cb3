/*
 * A dialog on an activity that, when created, inflates its layout and fills the title and
 * scrollable message views from the constructor's strings. It then wires two buttons: the left one
 * copies the log as plain text and confirms with a toast, and the right one dismisses.
 */
package com.bytedance.flutter.vessel.bridge.extension.error;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.bytedance.flutter.vessel.R;

/**
 * Shows a Dart exception: its title and log, with "copy" (the log to the clipboard) and "close".
 */
public class ErrorInformationDialog extends Dialog {

    private final String mTitle;
    private final String mLog;

    public ErrorInformationDialog(Activity activity, String title, String log) {
        super(activity);
        mTitle = title;
        mLog = log;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView or the platform throws; it drops the default title bar
        // because the layout has its own title view.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.vessel_dialog_error_information);
        TextView title = findViewById(R.id.title);
        TextView message = findViewById(R.id.message);
        title.setText(mTitle);
        message.setText(mLog);
        // Lets a long log scroll inside the message view without a surrounding scroll container.
        message.setMovementMethod(new ScrollingMovementMethod());
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // The title doubles as the clip label; when the clipboard service is missing,
                    // nothing is copied and no toast shows.
                    clipboard.setPrimaryClip(ClipData.newPlainText(mTitle, mLog));
                    Toast.makeText(getContext(), "已复制", Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
