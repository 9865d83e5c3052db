package com.evvotec.player.data

/**
 * Índex de EPG: emparella cada canal del directe amb els seus programes (per l'identificador
 * XMLTV, amb el nom normalitzat com a plan B).
 */
class GuideData(
    private val byId: Map<String, List<Programme>>,
    private val idByName: Map<String, String>,
    val builtAt: Long = System.currentTimeMillis(),
) {
    val channels: Int get() = byId.size

    /** Programes d'un canal; llista buida si no n'hi ha. */
    fun programmes(entry: MediaEntry): List<Programme> {
        // The XMLTV id is lowercased before lookup, so byId keys must be lowercase.
        entry.epgId?.lowercase()?.let { byId[it] }?.let { return it }
        // Falls back to the normalized name; an unmatched name gives an empty list.
        val id = idByName[guideName(entry.name)] ?: return emptyList()
        return byId[id] ?: emptyList()
    }
}
