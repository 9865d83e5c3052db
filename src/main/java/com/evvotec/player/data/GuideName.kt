package com.evvotec.player.data

/**
 * Lowercase and strip quality tags, provider prefixes (`US: `, `(SPO) `,
 * `EP | `) and punctuation, so playlist channel names compare cleanly
 * against XMLTV display names.
 */
fun guideName(name: String): String {
    var s = name.lowercase()
    // A *leading* bracketed/short language or provider tag ("[AR] ", "US: ", "(SPO) ")
    // is a prefix; strip only that. Quality tags elsewhere in the name are stripped below.
    s = s.replace(Regex("^\\s*(?:[\\[(|]\\s*[a-z0-9]{2,4}\\s*[\\])|]|[a-z]{2,3}\\s*[:|\\-])\\s*"), "")
    s = s.replace(Regex("\\b(?:fhd|uhd|hd|sd|4k|hevc|h\\.?265|backup|vip)\\b"), "")
    s = s.replace(Regex("[^\\p{L}\\p{N}+]+"), "")
    return s
}
