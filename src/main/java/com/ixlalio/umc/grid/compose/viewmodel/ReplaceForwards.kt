/*
 * Replaces the view model's forwards with the given list, clearing first so no entries are
 * duplicated.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import com.galvevik.vera.grid.reach.ReachForwardModel

internal fun MyProfileViewModel.replaceForwards(list: List<ReachForwardModel>) {
    forwards.clear()
    forwards.addAll(list)
}
