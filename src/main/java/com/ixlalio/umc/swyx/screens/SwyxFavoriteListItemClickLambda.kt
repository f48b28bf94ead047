/*
 * Click callback bound to one favorite: calling it with no arguments passes that item to
 * onItemClick.
 */
package com.ixlalio.umc.swyx.screens

import com.galvevik.vera.swyx.entity.model.SwyxFavorite

@Suppress("FunctionName")
internal class SwyxFavoriteListItemClickLambda(
    private val onItemClick: (SwyxFavorite) -> Unit,
    private val item: SwyxFavorite,
) : Function0<Unit> {
    override fun invoke() {
        onItemClick(item)
    }
}
