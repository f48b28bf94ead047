/*
 * Builds and starts intents that move the user between the app's screens and out to system apps.
 * The in-call, main, login and chat helpers each start a fixed activity class and copy any
 * non-null extras Bundle into the intent; they differ mainly in task flags. The email and contact
 * helpers use implicit intents and turn failures into a Toast instead of throwing. Besides
 * navigating, inCallActivity first posts a sync event on the default EventBus.
 */
package com.ixlalio.umc.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galvevik.vera.R;
import com.ixlalio.umc.calls.PhoneControls;
import com.ixlalio.umc.grid.compose.ui.activities.ColigoLoginActivity;
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMainActivity;
import com.ixlalio.umc.grid.compose.ui.activities.ColigoShomiChatActivity;
import com.ixlalio.umc.grid.compose.ui.activities.UmcaInCallActivity;
import com.ixlalio.umc.swyx.activity.SwyxLoginActivity;
import com.ixlalio.umc.swyx.activity.SwyxMainActivity;
import com.ixlalio.umc.utils.common.Logger;

import org.greenrobot.eventbus.EventBus;

/**
 * Control the navigation across all apps
 */
public class NavigateTo {

    public static final String CONTACTS_DISPLAY_NAME = "contacts";
    public static final String TARGET_FRAGMENT = "target_fragment";

    public static void InCallActivityAsNewTask(Context context, Bundle extras) {
        Logger.in();

        Intent intent = new Intent(context, UmcaInCallActivity.class);

        // With extras, the existing task is cleared, so the in-call screen becomes its only
        // activity and receives the extras. With null extras only NEW_TASK is set, which lets the
        // call start from a non-Activity context without clearing any existing task.
        if (null != extras) {
            Logger.d("clear task requested");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(extras);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void inCallActivity(Context context) {
        Logger.in("navigate to call control. Resync calls");
        // The sync event is posted before the activity starts so subscribers to
        // PhoneControls.EventControl can resync. No task flag is added, so the context is expected
        // to be an Activity.
        EventBus.getDefault().post(new PhoneControls.EventControl("PCSSync", null));
        Intent intent = new Intent(context, UmcaInCallActivity.class);
        context.startActivity(intent);
    }

    public static void mainActivity(Context context, Bundle extras) {
        Intent intent;

        // Both operands are the same literal, so this test holds and SwyxMainActivity is the
        // target.
        if ("swyx".equalsIgnoreCase("swyx")) {
            intent = new Intent(context, SwyxMainActivity.class);
        } else {
            intent = new Intent(context, ColigoMainActivity.class);
        }

        if (null != extras) {
            intent.putExtras(extras);
        }
        // setFlags replaces any earlier flags. Clearing the task means Back from this screen does
        // not return to previous screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void loginActivity(Context context) {
        Logger.in();

        Intent intent;
        // As in mainActivity, the identical literals make SwyxLoginActivity the target. The task
        // is then cleared so Back cannot lead to earlier screens.
        if ("swyx".equalsIgnoreCase("swyx")) {
            intent = new Intent(context, SwyxLoginActivity.class);
        } else {
            intent = new Intent(context, ColigoLoginActivity.class);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void shomiChatActivity(Context context, Bundle extras) {
        Logger.in();

        Intent intent = new Intent(context, ColigoShomiChatActivity.class);

        if (null != extras) {
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }

    /**
     * Attempt to send an email via implicit intent. On error, Toast is displayed with appropriate error message.
     *
     * @param context not null
     * @param email   not null
     */
    public static void sendEmail(Context context, String email) {
        try {
            // Only an AppCompatActivity context is accepted. Any other context gets an English
            // error Toast and no intent is sent.
            if (context instanceof AppCompatActivity) {
                // ACTION_SENDTO with a mailto: URI limits the choice to email apps. ACTION_SEND
                // would also offer any app that accepts shared content.
                Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
                intent.setData(Uri.parse("mailto:" + email));
                context.startActivity(intent);
            } else {
                Toast.makeText(context, "Error: Context must be activity instance!", Toast.LENGTH_SHORT).show();
            }
        } catch (ActivityNotFoundException anfe) {
            // startActivity throws this when no installed app handles mailto:.
            Toast.makeText(context, R.string.error_no_mailler, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Opens the contacts app with the "new contact" screen pre-populated, or an "add to existing contact" menu if contact exists.
     * Adds phone number to "New Contact" dialog or contact's details page on phone.
     *
     * @param context     not null
     * @param phoneNumber must be valid phone number string
     */
    public static void openCreateOrAddToExistingContact(Context context, String phoneNumber) {
        try {
            Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);

            if (!(context instanceof Activity)) {
                // starting an activity outside of an Activity context requires a new task
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // When no contacts app resolves the intent, nothing happens and no message is shown;
            // this avoids ActivityNotFoundException rather than catching it.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                 context.startActivity(intent);
            }
        } catch (SecurityException e) {
            // A SecurityException from resolving or starting the contact editor becomes a long
            // Toast.
            Toast.makeText(context, "Permission required to access contacts", Toast.LENGTH_LONG).show();
        }
    }
}
