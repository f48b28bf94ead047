/*
 * Receives roster entity events and only writes them to the log under ColigoContactFragment.TAG,
 * changing no state. User events are logged at debug level with their arguments, and the grouped
 * overloads add the group and position; group and non-user extension events are logged at info
 * level with fixed text.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.util.Log

import com.galvevik.vera.grid.roster.RosterGroup
import com.galvevik.vera.grid.roster.RosterNonUserExtension
import com.galvevik.vera.grid.roster.RosterUser
import com.galvevik.vera.grid.roster.clients.RosterEntityCallback

/**
 * Handle entity events in roster
 */
internal object EntityRosterCallback : RosterEntityCallback {
  
  override fun onUserAdd(user : RosterUser) {
    Log.d(ColigoContactFragment.TAG, "onUserAdd() called with: user = [" + user + "]")
  }
  
  /**
   * String concatenation calls toString on group and user, so what is logged depends on those
   * classes.
   */
  override fun onUserAdd(group : RosterGroup, user : RosterUser, position : Int) {
    Log.d(ColigoContactFragment.TAG, "onUserAdd() called with: group = [" + group + "], user = [" + user + "], position = [" + position + "]")
  }
  
  override fun onUserRemove(user : RosterUser) {
    Log.d(ColigoContactFragment.TAG, "onUserRemove() called with: user = [" + user + "]")
  }
  
  override fun onUserRemove(group : RosterGroup, user : RosterUser, position : Int) {
    Log.d(ColigoContactFragment.TAG, "onUserRemove() called with: group = [" + group + "], user = [" + user + "], position = [" + position + "]")
  }
  
  override fun onGroupAdd(group : RosterGroup) {
    Log.i(ColigoContactFragment.TAG, "Roster onGroupAdd")
  }
  
  override fun onGroupRemove(group : RosterGroup, position : Int) {
    Log.i(ColigoContactFragment.TAG, "Roster onGroupRemove")
  }
  
  /**
   * Non-user extension events leave the extension and the position out of the message.
   */
  override fun onNonUserExtensionAdd(nonUserExtension : RosterNonUserExtension) {
    Log.i(ColigoContactFragment.TAG, "Roster onNonUserExtensionAdd")
  }
  
  override fun onNonUserExtensionRemove(nonUserExtension : RosterNonUserExtension, position : Int) {
    Log.i(ColigoContactFragment.TAG, "Roster onNonUserExtensionRemove")
  }
}
