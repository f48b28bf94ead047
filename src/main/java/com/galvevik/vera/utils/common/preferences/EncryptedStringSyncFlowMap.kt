/*
 * Turns a preferences snapshot flow into a nullable string flow, handing each snapshot to an
 * EncryptedStringSyncFlowMapCollector built for the stored key.
 */
package com.galvevik.vera.utils.common.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class EncryptedStringSyncFlowMap(
    private val flow: Flow<Preferences>,
    private val key: String
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(EncryptedStringSyncFlowMapCollector(collector, key))
    }
}
