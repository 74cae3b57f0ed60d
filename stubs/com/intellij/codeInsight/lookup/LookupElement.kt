// Stand-in for the host IDE platform's completion lookup elements: an element, and a decorator
// that wraps another element.
package com.intellij.codeInsight.lookup

abstract class LookupElement

open class LookupElementDecorator<T : LookupElement>(val delegate: T) : LookupElement()
