/*
 * Two choices, each mapped to the string value it carries.
 */
package it.zenvavex.viso.data

enum class AmbitoModifica(val valore: String) {
    SOLO_QUESTO("solo_questo"),
    QUESTO_E_FUTURI("questo_e_futuri"),
}
