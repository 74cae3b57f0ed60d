// Stand-in for the rd framework's protocol: here only the scheduler on which a model's changes
// reach their handlers (both sides share one model instance in-process, so there is no wire).
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.reactive.IScheduler

class Protocol(val scheduler: IScheduler)
