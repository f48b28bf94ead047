package com.ixlalio.umc.utils.common.managers;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixlalio.umc.helper.FlavorHelper;
import com.ixlalio.umc.utils.common.Logger;

/**
 * To check and ask permission to the user.
 */
public class Permission {

    // Unique request code help to identify the matching permission request
    public static final int PERMISSIONS_REQUEST = 5470;

    public static boolean checkNotificationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestNotificationPermission(Activity activity) {
        // Every request in this class uses PERMISSIONS_REQUEST, so result handlers must tell them
        // apart by the permissions array, not by the code.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSIONS_REQUEST);
    }

    // boot permissions

    public static boolean checkBootPermission(Context context) {
        // For the smart mobile flavor nothing is checked and the result is always true.
        if (FlavorHelper.INSTANCE.isSmartMobileApp()) {
            return true;
        } else {
            // The context is cast to Activity, so passing any other Context throws
            // ClassCastException.
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                    && !shouldShowRequestBluetoothPermission((Activity) context);
        }
    }

    /**
     * Check if we should show a warning about bluetooth.
     *
     * @param activity Activity.
     * @return true if we should display an information.
     */
    public static boolean shouldShowRequestBluetoothPermission(Activity activity) {
        // True only when BLUETOOTH_CONNECT is not granted and no rationale is due. That covers
        // both "never asked" and "denied with don't ask again".
        return (!checkBluetoothPermission(activity) && !shouldShowRequestBluetoothPermissionRationale(activity));
    }

    public static boolean checkBluetoothPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean shouldShowRequestBluetoothPermissionRationale(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /**
     * Check if we have the permission to make phone calls.
     *
     * @param context Context
     * @return true if permissions are granted, false either.
     */
    public static boolean checkPhonePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Check if we have the permission to access contacts on the phone.
     *
     * @param context Context
     * @return true if permissions are granted, false either.
     */
    public static boolean checkContactsPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Check if we have the permission to display overlay.
     *
     * @param context Context
     * @return true if permissions are granted, false either.
     */
    public static boolean isOverlayPermissionGranted(Context context) {
        // Overlay access is not a runtime permission. It is granted through the settings screen
        // opened by requestOverlayPermissions.
        return Settings.canDrawOverlays(context);
    }

    /**
     * Check Battery Saver, also known as power save mode.
     * We must be able to run in background at any time.
     *
     * @param context Context
     * @return true if the application doesn't have the permission to ignore power management features.
     */
    public static boolean checkPowerBatterySaver(Context context) {

        // A missing PowerManager or any exception gives true, so callers treat uncertainty as
        // being restricted.
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm == null) {
                Logger.d("Power manager is null. Unexpected!");
                return true;
            }

            String packageName = context.getPackageName();
            // False whenever the screen is off, even without the exemption. It is true only when
            // interactive and not exempt from battery optimizations.
            return pm.isInteractive() && !pm.isIgnoringBatteryOptimizations(packageName);

        } catch (Exception e) {

            // Trace error
            Logger.w("Unexpected error saving battery " + e.getMessage());

            // Security, we assume the battery saver is present
            return true;
        }
    }

    // boot permissions

    /**
     * Request the permissions to receive/make phone calls.
     *
     * @param activity Activity, callback to answer user choice.
     */
    public static void requestBootPermissions(final Activity activity) {
        Logger.in();

        // This flavor asks only for audio and Bluetooth. checkBootPermission skips all checks for
        // it.
        if (FlavorHelper.INSTANCE.isSmartMobileApp()) {
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{ // Ask permissions
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.BLUETOOTH_CONNECT
                    },
                    PERMISSIONS_REQUEST
            );
        } else {
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{ // Ask permissions
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.CALL_PHONE,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.BLUETOOTH_CONNECT
                    },
                    PERMISSIONS_REQUEST
            );
        }
    }

    /**
     * Request the permission to access contacts on the phone.
     *
     * @param activity Activity, callback to answer user choice.
     */
    public static void requestContactsPermissions(final Activity activity) {
        ActivityCompat.requestPermissions(
                activity,
                new String[]{ // Ask permissions
                        Manifest.permission.READ_CONTACTS
                },
                PERMISSIONS_REQUEST
        );
    }

    public static void requestOverlayPermissions(final Activity activity) {

        // Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is set.
        // Without it, starting from a non-Activity context fails.
        Context context = activity.getApplicationContext();
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Check if the rationale for the contacts permission should be shown.
     *
     * @param activity Activity.
     * @return true if we should display an information.
     */
    public static boolean shouldShowRequestContactsPermissionRationale(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS);
    }

    /**
     * Check if we have the permission to open the camera.
     *
     * @param context Context.
     * @return true if permissions are granted, false either.
     */
    public static boolean checkCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request the permission to access to the camera.
     *
     * @param activity Activity, callback to answer user choice.
     */
    public static void requestCameraPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST);
    }

    /**
     * Same single CAMERA check as checkCameraPermission.
     */
    public static boolean checkMediaPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestMediaPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{ // Ask permissions
                        Manifest.permission.CAMERA,
                },
                PERMISSIONS_REQUEST
        );
    }

    /**
     * Same single CAMERA check as checkCameraPermission.
     */
    public static boolean checkAvatarPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestAvatarPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{ // Ask permissions
                        Manifest.permission.CAMERA
                },
                PERMISSIONS_REQUEST
        );
    }

    /**
     * Log the permission which has been denied.
     *
     * @param activity   Activity
     * @param permission permission which has been denied.
     */
    public static void logAnalytics(final Activity activity, String permission) {
        // permission must be non-null, because switching on a null String throws
        // NullPointerException.
        Logger.w("Permission has been denied " + permission);

        switch (permission) {
            case Manifest.permission.READ_PHONE_STATE:
                break;
            case Manifest.permission.CALL_PHONE:
                break;
            case Manifest.permission.RECORD_AUDIO:
                break;
            case Manifest.permission.READ_CONTACTS:
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                break;
        }
    }

    /**
     * Returns true if the app is allowed to use full screen notifications.
     *
     * @param context - context
     * @return true if the app is allowed to use full screen notifications.
     */
    public static boolean canAppUseFullScreenIntents(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Below API 34 full screen intents are always reported as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? notificationManager.canUseFullScreenIntent() : true;
    }

    public static void openFullScreenNotificationSetting(Context context) {
        try {
            // Started with the given context and no NEW_TASK flag, so pass an Activity context. If
            // no screen handles the action, the error is logged and ignored.
            Intent intent = new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT");
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            context.startActivity(intent);

        } catch (ActivityNotFoundException e) {
            Logger.e("FullScreenNotificationSetting error " + e.getMessage());
        }
    }
}
