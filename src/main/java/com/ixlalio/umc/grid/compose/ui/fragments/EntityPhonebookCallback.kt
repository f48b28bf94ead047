/*
 * Receives phonebook entity events and only writes them to the log under
 * ColigoContactFragment.TAG, changing no state. Contact events are logged at debug level with
 * their arguments, while group events are logged at info level with fixed text.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.util.Log

import com.galvevik.vera.grid.phonebook.PhonebookContact
import com.galvevik.vera.grid.phonebook.PhonebookGroup
import com.galvevik.vera.grid.phonebook.clients.PhonebookEntityCallback

/**
 * Handle entity events in phonebook
 */
internal object EntityPhonebookCallback : PhonebookEntityCallback {
  
  override fun onContactAdd(contact : PhonebookContact) {
    Log.d(ColigoContactFragment.TAG, "onContactAdd() called with: contact = [" + contact + "]")
  }
  
  /**
   * The grouped overload adds the group and the position to the message.
   */
  override fun onContactAdd(group : PhonebookGroup, contact : PhonebookContact, position : Int) {
    Log.d(ColigoContactFragment.TAG, "onContactAdd() called with: group = [" + group + "], contact = [" + contact + "], position = [" + position + "]")
  }
  
  override fun onContactRemove(contact : PhonebookContact) {
    Log.d(ColigoContactFragment.TAG, "onUserRemove() called with: contact = [" + contact + "]")
  }
  
  override fun onContactRemove(group : PhonebookGroup, contact : PhonebookContact, position : Int) {
    Log.d(ColigoContactFragment.TAG, "onContactRemove() called with: group = [" + group + "], contact = [" + contact + "], position = [" + position + "]")
  }
  
  /**
   * Group events log a fixed message that leaves out the group and the position.
   */
  override fun onGroupAdd(group : PhonebookGroup) {
    Log.i(ColigoContactFragment.TAG, "Roster onGroupAdd")
  }
  
  override fun onGroupRemove(group : PhonebookGroup, position : Int) {
    Log.i(ColigoContactFragment.TAG, "Roster onGroupRemove")
  }
}
