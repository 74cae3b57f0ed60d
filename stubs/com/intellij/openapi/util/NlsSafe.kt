// Stand-in for the host platform's NlsSafe: marks a text that needs no translation.
package com.intellij.openapi.util

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD, AnnotationTarget.LOCAL_VARIABLE,
        AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.TYPE)
annotation class NlsSafe
