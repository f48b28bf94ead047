/*
 * Wraps a name flow so each name is emitted with the phone number appended in parentheses, for
 * example "Ann (123)".
 */
package com.ixlalio.umc.swyx.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ResolvedNameFlow(
    private val source: Flow<String>,
    private val phoneNumber: String
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(ResolvedNameCollector(collector, phoneNumber))
    }
}
