/*
 * Blocks the calling thread to fetch the version body as text, returning null when the response
 * has no body.
 */
package com.galvevik.vera.grid.settings

import java.io.IOException

class ServerVersionRepository {

    @Throws(IOException::class)
    fun getServerVersionData(): String? {
        val resp = ServerVersionApi.instance().getGridBackendVersion().execute()
        return resp.body()?.string()
    }
}
