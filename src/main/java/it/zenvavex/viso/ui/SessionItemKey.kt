/*
 * Builds lazy-list item keys by passing each index and its session to the caller's key function.
 */
package it.zenvavex.viso.ui

import it.zenvavex.viso.data.ChatSessionSummary

internal class SessionItemKey(
    private val key: (Int, ChatSessionSummary) -> Any,
    private val items: List<ChatSessionSummary>
) {
    operator fun invoke(index: Int): Any = key(index, items[index])
}
