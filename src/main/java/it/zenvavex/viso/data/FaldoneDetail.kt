package it.zenvavex.viso.data

// Il dettaglio di un faldone include anche i suoi fascicoli.
data class FaldoneDetail(
    val faldone: Faldone,
    val fascicoli: List<Vertenza>,
    // Vero se l'utente può gestire (rinominare/eliminare) questo faldone.
    val canManage: Boolean
)
