/*
 * Finds the protocol lookup item behind a completion element by following decorator delegates
 * inward, returning null if the chain ends at anything else.
 */
package com.jetbrains.rd.platform.codeWithMe.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementDecorator
import com.jetbrains.rd.ide.completion.IProtocolLookupItem

internal fun tryGetProtocolItem(item: LookupElement?): IProtocolLookupItem? {
  var surroundingItem = item

  // Unwrap decorators until a protocol item is found
  do {
    if (surroundingItem is IProtocolLookupItem) {
      return surroundingItem
    }
    if (surroundingItem is LookupElementDecorator<*>) {
      surroundingItem = surroundingItem.delegate
    }
    else {
      // A null input or a plain non-protocol element stops the walk here, so the function returns
      // null.
      break
    }
  }
  while (true)

  return null
}
