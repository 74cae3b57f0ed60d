// Stand-in for the host's telemetry manager: meters come from the global OpenTelemetry, which is a
// no-op one unless an OpenTelemetry SDK has registered itself.
package com.intellij.platform.diagnostic.telemetry

import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.metrics.Meter

object TelemetryManager {
  fun getMeter(scope: Scope): Meter = GlobalOpenTelemetry.getMeter(scope.name)
}
