package com.jetbrains.rd.platform.codeWithMe.delay

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Wrapper for [Flow] of [Boolean] that passes on to the downstream only the `false` values.
 */
class BooleanFlowWrapper(private val source: Flow<Boolean>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(FilterCollector(collector))
    }
}
