/*
 * Builds each lazy-list item key by calling key with the index and its Vertenza.
 */
package it.zenvavex.viso.ui

import it.zenvavex.viso.data.Vertenza

internal class VertenzaItemKey(
    private val key: (Int, Vertenza) -> Any,
    private val items: List<Vertenza>
) {
    operator fun invoke(index: Int): Any = key(index, items[index])
}
