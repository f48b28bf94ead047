/*
 * Deletes one voicemail by id through the view model's portal repository and returns the raw
 * Retrofit response.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import com.galvevik.vera.grid.portal.model.PortalRpcResponse
import retrofit2.Response

internal class VoicemailDeleteRequest(
    private val viewModel: DataViewModel,
    private val voicemailId: String
) {
    /**
     * execute() blocks the calling thread despite suspend.
     */
    suspend operator fun invoke(): Response<PortalRpcResponse<Any>> =
        viewModel.portalRepository.deleteVoicemailMessage(voicemailId).execute()
}
