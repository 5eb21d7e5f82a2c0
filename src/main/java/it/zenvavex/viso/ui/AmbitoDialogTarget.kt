package it.zenvavex.viso.ui

/**
 * The pending action the ambito dialog applies to: saving the edit in progress, or deleting the
 * promemoria with the given id.
 */
sealed interface AmbitoDialogTarget {
    data object SalvaModifica : AmbitoDialogTarget
    data class Elimina(val id: Int) : AmbitoDialogTarget
}
