package com.ixlalio.umc.swyx.viewmodel

import kotlinx.coroutines.flow.FlowCollector

// Appends the phone number in parentheses to each resolved name.
internal class ResolvedNameCollector(
    private val collector: FlowCollector<String>,
    private val phoneNumber: String
) : FlowCollector<String> {
    /**
     * For value "Support" and phoneNumber "555", downstream receives "Support (555)".
     */
    override suspend fun emit(value: String) {
        collector.emit("$value ($phoneNumber)")
    }
}
