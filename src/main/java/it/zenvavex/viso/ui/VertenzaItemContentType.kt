package it.zenvavex.viso.ui

import it.zenvavex.viso.data.Vertenza

internal class VertenzaItemContentType(
    private val items: List<Vertenza>
) {
    // Items share a single content type; the lookup only checks the index.
    operator fun invoke(index: Int): Any? {
        items[index]
        // Returning null puts every row into one shared content type for reuse.
        return null
    }
}
