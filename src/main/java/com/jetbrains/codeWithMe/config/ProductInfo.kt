/*
 * Product metadata decoded with kotlinx.serialization; extras, digest and checksum may be missing
 * from input and default to null.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

/**
 * The ERROR-level deprecated URLs are still decoded, but any Kotlin code that reads them fails to
 * compile.
 */
@Serializable
data class ProductInfo(
    val productName: String,
    val productVersion: String,
    @Deprecated(level = DeprecationLevel.ERROR,
                message = "Do not use, only compatibleClientUrl defines a unique ID for client")
    val productUrl: String,
    val clientUrl: String?,
    @Deprecated(level = DeprecationLevel.ERROR,
                message = "Do not use, only compatibleJreUrl defines a unique ID for jre")
    val jreUrl: String?,
    val features: Set<Feature>,
    val extras: List<Endpoint>? = null,
    val digest: String? = null,
    val checksum: String? = null
)
