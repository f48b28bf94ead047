/*
 * Accepts only call log items; any other value, including null, is rejected.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentListItem

private object CallLogItemFilter : (Any?) -> Boolean {
    override fun invoke(item: Any?): Boolean = item is RecentListItem.CallLogItem
}
