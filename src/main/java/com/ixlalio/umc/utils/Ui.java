/*
 * Static helpers for UI code. They show or hide the soft keyboard, post work to the main thread
 * now or after a delay, build display strings from a call's first participant, briefly disable a
 * view, and copy text to the clipboard. No state is kept between calls. Each display formatter
 * returns an empty string rather than null when the call is null, so its result can be set on a
 * text view directly.
 */
package com.ixlalio.umc.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.galvevik.vera.R;
import com.ixlalio.umc.calls.models.Call;

/**
 * Platform independent user interface helpers
 */
public class Ui {

    public static String TAG = "com.ixlalio.umc.utils.Ui";

    public static void hideSoftKeyboard(View inputView) {
        // The view's window token picks the window whose keyboard is dismissed.
        InputMethodManager imm = (InputMethodManager) inputView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
    }

    public static void showSoftKeyboard(Activity activity) {
        if (activity == null) {
            Log.d(TAG, "Cannot display a softKeyboard. Activity is null");
        } else {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // This toggles the keyboard rather than forcing it open, so calling it while the
            // keyboard is already showing can hide it.
            imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    public static void runOnUiThread(Context context, Runnable runnable, long delayMillis) {
        // The work is always queued on the context's main looper, even when the caller is already
        // on the main thread, so the runnable never runs synchronously inside this call.
        Handler handler = new Handler(context.getMainLooper());
        // Only a delay of exactly 0 uses a plain post; any other value goes through postDelayed.
        if (delayMillis == 0L) {
            handler.post(runnable);
        } else {
            handler.postDelayed(runnable, delayMillis);
        }
    }

    public static void runOnUiThread(Context context, Runnable runnable) {
        runOnUiThread(context, runnable, 0);
    }

    // display

    public static String formatDisplayCallRemoteNumber(Call call) {
        if (call != null) {
            // firstCallParticipant is read here before any check, so it must be non-null whenever
            // call is non-null.
            Log.d(TAG, "formatDisplayCallRemoteNumber " + call.firstCallParticipant.displayedExternalNumber + "/" + call.firstCallParticipant.displayedNumber);
            // The external number wins over the internal one. For example, with external null and
            // displayed "123" the result is "123"; with both null the result falls through to "".
            if (call.firstCallParticipant.displayedExternalNumber != null) {
                return call.firstCallParticipant.displayedExternalNumber;
            } else if (call.firstCallParticipant.displayedNumber != null) {
                return call.firstCallParticipant.displayedNumber;
            }
        }
        return "";
    }

    public static String formatDisplayCallRemoteLabel(Call call, Context context) {
        if (call == null) {
            return "";
        }

        String displayCallRemoteLabel = "";
        if (call.firstCallParticipant.displayedLabel != null) {
            displayCallRemoteLabel = call.firstCallParticipant.displayedLabel;
        }
        // An empty via string adds nothing. For example, label "Sales" with via "Queue" gives
        // "Sales (Queue )", keeping the space before the closing parenthesis.
        if (call.firstCallParticipant.displayedVia != null && !TextUtils.isEmpty(call.firstCallParticipant.displayedVia)) {
            displayCallRemoteLabel = displayCallRemoteLabel + " (" + call.firstCallParticipant.displayedVia + " )";
        }

        // The callback suffix is only appended for a prompting GSM call when a context is
        // available to resolve the string.
        if (call.isGSMCall() && call.isPrompting && (context != null)) {
            displayCallRemoteLabel += " (" + context.getApplicationContext().getResources().getString(R.string.text_callback) + ") ";
        }

        return displayCallRemoteLabel;
    }

    public static String formatDisplayCallExtraName(Call call, Context context) {
        if (call == null) {
            return "";
        } else if (call.firstCallParticipant.displayedVia != null) {
            return call.firstCallParticipant.displayedVia;
        } else if (call.isGSMCall() && call.isPrompting && (context != null)) {
            return context.getApplicationContext().getResources().getString(R.string.text_callback);
        }
        return "";
    }

    public static void blockButtonInputTemporarily(final View view) {
        blockButtonInputTemporarily(view, 500);
    }

    /**
     * The view is re-enabled unconditionally after durationMs (500 ms by default). This overrides
     * any setEnabled(false) made elsewhere during that window.
     */
    public static void blockButtonInputTemporarily(final View view, int durationMs) {
        view.setEnabled(false);
        new Handler(Looper.getMainLooper()).postDelayed(() -> view.setEnabled(true), durationMs);
    }

    public static void copyToClipboard(Context context, CharSequence text) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(ClipData.newPlainText("", text));

        // Android 13 natively shows toast once item is copied to clipboard
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            Toast.makeText(context, context.getString(R.string.mtrx_copied_to_clipboard), Toast.LENGTH_SHORT).show();
        }
    }

}
