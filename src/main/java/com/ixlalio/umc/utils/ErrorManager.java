package com.ixlalio.umc.utils;

import android.content.Context;
import android.text.TextUtils;

import com.galvevik.vera.R;

import org.greenrobot.eventbus.EventBus;

/**
 * Error popups. showPopup posts a {@link Message} on the default EventBus; the resumed activity
 * receives it, passes it through {@link #prepareError} and shows it as a dialog.
 */
public class ErrorManager {

    public enum ErrorLevel {
        INFO(R.string.error_level_info),
        WARNING(R.string.error_level_warning),
        ERROR(R.string.error_level_error);

        private final int titleRes;

        ErrorLevel(int titleRes) {
            this.titleRes = titleRes;
        }

        /** The dialog title for this level. */
        public String getString(Context context) {
            return context.getString(titleRes);
        }
    }

    public static class Message {

        /** Action of the dialog's OK button; a two-button dialog also gets Cancel. */
        public interface CallBack {
            void callBack();

            boolean isSingleButton();
        }

        public final ErrorLevel errorLevel;
        public final String errorMessage;
        public final String extraInfo;
        public final CallBack callback;
        public final boolean autoDismiss;

        public Message(ErrorLevel errorLevel, String errorMessage, String extraInfo, CallBack callback, boolean autoDismiss) {
            this.errorLevel = errorLevel;
            this.errorMessage = errorMessage;
            this.extraInfo = extraInfo;
            this.callback = callback;
            this.autoDismiss = autoDismiss;
        }
    }

    public static void showPopup(Context context, int messageRes, String extraInfo, ErrorLevel level) {
        post(context.getString(messageRes), extraInfo, level, null, false);
    }

    public static void showPopup(Context context, int messageRes, String extraInfo, ErrorLevel level, Message.CallBack callback) {
        post(context.getString(messageRes), extraInfo, level, callback, false);
    }

    public static void showPopup(Context context, int messageRes, String extraInfo, ErrorLevel level, boolean autoDismiss) {
        post(context.getString(messageRes), extraInfo, level, null, autoDismiss);
    }

    public static void showPopup(Context context, String message, String extraInfo, ErrorLevel level) {
        post(message, extraInfo, level, null, false);
    }

    private static void post(String message, String extraInfo, ErrorLevel level, Message.CallBack callback,
                             boolean autoDismiss) {
        EventBus.getDefault().post(new Message(level, message, extraInfo, callback, autoDismiss));
    }

    /**
     * Returns the message to show, or null when it holds no text at all.
     */
    public static Message prepareError(Context context, Message message) {
        if (message == null || (TextUtils.isEmpty(message.errorMessage) && TextUtils.isEmpty(message.extraInfo))) {
            return null;
        }
        return message;
    }
}
