/*
 * Shows a static screen that explains the app's permission requests for boot, contacts, Bluetooth
 * and media, along with a version line. Each block formats a string resource with the application
 * name and puts the result into its TextView.
 */
package com.ixlalio.umc.settings.activity

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galvevik.vera.R
import com.ixlalio.umc.utils.ui.EdgeToEdgeHelper

class RationaleActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EdgeToEdgeHelper.apply(this)
        setContentView(R.layout.activity_rationale)

        // App version
        val appVersionTv = findViewById<TextView>(R.id.app_version)
        // The version number is a fixed literal here, not read from the package info.
        val appVersion = String.format(
            getString(R.string.version),
            getString(R.string.application_name),
            "4.0.45.0-R"
        )
        appVersionTv.text = appVersion

        // Boot permissions
        val bootPermissionsTv = findViewById<TextView>(R.id.boot_permissions_tv)
        // This template receives the application name twice, so the number of arguments has to
        // match its placeholders.
        val bootPermissions = String.format(
            getString(R.string.modal_boot_permissions_text),
            getString(R.string.application_name),
            getString(R.string.application_name)
        )
        bootPermissionsTv.text = bootPermissions

        // Contacts permissions
        val contactsPermissionsTv = findViewById<TextView>(R.id.contacts_permissions_tv)
        val contactsPermissions = String.format(
            getString(R.string.modal_contacts_permissions_text),
            getString(R.string.application_name)
        )
        contactsPermissionsTv.text = contactsPermissions

        // Bt permissions
        val btPermissionsLl = findViewById<LinearLayout>(R.id.bt_permissions_ll)
        val btPermissionsTv = findViewById<TextView>(R.id.bt_permissions_tv)
        val btPermissions = String.format(
            getString(R.string.modal_bluetooth_permissions_text),
            getString(R.string.application_name)
        )
        btPermissionsTv.text = btPermissions
        // The Bluetooth block is made visible on every launch, with no check of the SDK level or
        // the permission state.
        btPermissionsLl.visibility = View.VISIBLE

        // Media permissions
        val mediaPermissionsTv = findViewById<TextView>(R.id.media_permissions_tv)
        val mediaPermissions = String.format(
            getString(R.string.modal_media_permissions_text),
            getString(R.string.application_name)
        )
        mediaPermissionsTv.text = mediaPermissions
    }
}
