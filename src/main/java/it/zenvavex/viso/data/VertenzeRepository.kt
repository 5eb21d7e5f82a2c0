package it.zenvavex.viso.data

import org.json.JSONObject

/**
 * Missing required keys throw JSONException. isNull covers both absent keys and JSON null, mapping
 * them to Kotlin null; a missing aggiornamenti_count becomes 0.
 */
fun parseVertenza(v: JSONObject): Vertenza = Vertenza(
    id = v.getInt("id"),
    dipendenteNome = v.getString("dipendente_nome"),
    azienda = if (v.isNull("azienda")) null else v.optString("azienda"),
    oggetto = v.getString("oggetto"),
    stato = v.getString("stato"),
    dataApertura = v.getString("data_apertura"),
    aggiornamentiCount = v.optInt("aggiornamenti_count", 0),
    uploaderNome = if (v.isNull("uploader_nome")) null else v.optString("uploader_nome"),
    uploaderCognome = if (v.isNull("uploader_cognome")) null else v.optString("uploader_cognome"),
    faldoneId = if (v.isNull("faldone_id")) null else v.optInt("faldone_id"),
    faldoneTitolo = if (v.isNull("faldone_titolo")) null else v.optString("faldone_titolo"),
)
