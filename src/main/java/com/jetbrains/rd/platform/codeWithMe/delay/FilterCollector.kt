package com.jetbrains.rd.platform.codeWithMe.delay

import kotlinx.coroutines.flow.FlowCollector

/**
 * [FlowCollector] to use in external [kotlinx.coroutines.flow.Flow.collect] method that passes
 * on to [downstream] only the `false` values and drops the `true` ones.
 */
class FilterCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        if (!value) {
            downstream.emit(value)
        }
    }

}
