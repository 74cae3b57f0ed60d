// Stand-in for the host's telemetry scope: the name that a meter is made under.
package com.intellij.platform.diagnostic.telemetry

class Scope(val name: String)
