package com.evvotec.player.data

import android.text.format.DateUtils
import android.util.Xml
import java.io.File
import java.io.InputStream
import java.util.Calendar
import java.util.TimeZone
import java.util.zip.GZIPInputStream
import org.xmlpull.v1.XmlPullParser

/**
 * Tolerant XMLTV parser (also accepts `.gz`):
 *
 *  - **namespaces off** — elements are matched by name only.
 *  - channel **display names are kept** for fallback matching when an id
 *    isn't equal (`Sport CSPOR` ↔ `(SPO) Sport (CSPOR)`),
 *  - timestamps are tolerant (numeric timezone offsets, optional seconds)
 *    via [time],
 *  - the parse is **windowed**: only programmes overlapping
 *    `[from, to)` for channels in `wantedIds`/`wantedNames` are kept.
 */
object Xmltv {
    /** Max characters kept per description. */
    private const val MAX_DESCRIPTION = 400

    /**
     * [file] is gzip when its first two bytes are the gzip magic.
     */
    fun parse(
        file: File,
        from: Long,
        to: Long,
        wantedIds: Set<String>,
        wantedNames: Set<String>,
    ): GuideData {
        val acceptedIds = HashSet<String>()
        val idForName = HashMap<String, String>()
        val programmes = HashMap<String, MutableList<Programme>>()

        open(file).use { stream ->
            val parser = Xml.newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(stream, null)
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    when (parser.name) {
                        "channel" -> {
                            val id = parser.getAttributeValue(null, "id")?.lowercase()
                            val names = readChannelNames(parser)
                            if (id != null) {
                                var keep = id in wantedIds
                                for (name in names) {
                                    val norm = guideName(name)
                                    if (norm.isNotEmpty() && norm in wantedNames) {
                                        idForName.putIfAbsent(norm, id)
                                        keep = true
                                    }
                                }
                                if (keep) acceptedIds.add(id)
                            }
                        }
                        "programme" -> {
                            val chan = parser.getAttributeValue(null, "channel")?.lowercase()
                            val start = time(parser.getAttributeValue(null, "start"))
                            val stop = time(parser.getAttributeValue(null, "stop"))
                            if (chan != null &&
                                start != null &&
                                stop != null &&
                                stop > from &&
                                start < to &&
                                (chan in acceptedIds || chan in wantedIds)
                            ) {
                                val (title, desc) = readProgramme(parser)
                                programmes.getOrPut(chan) { mutableListOf() } +=
                                    Programme(title ?: "Programme", desc, start, stop, false)
                            } else {
                                skip(parser)
                            }
                        }
                    }
                }
                event = parser.next()
            }
        }
        for (list in programmes.values) {
            if (list.size > 1) list.sortBy { it.start }
        }
        return GuideData(programmes, idForName)
    }

    /** Open the cached file, decompressing if its content is gzip. */
    private fun open(file: File): InputStream {
        val raw = file.inputStream().buffered(65536)
        raw.mark(2)
        val b0 = raw.read()
        val b1 = raw.read()
        val gzip = b0 == 0x1f && b1 == 0x8b
        raw.reset()
        return if (gzip) GZIPInputStream(raw, 65536).buffered(65536) else raw
    }

    /**
     * Collect every `<display-name>` inside the current `<channel>` element,
     * consuming through its `</channel>` end tag.
     */
    private fun readChannelNames(p: XmlPullParser): List<String> {
        val names = ArrayList<String>(2)
        val channelDepth = p.depth
        while (true) {
            val event = p.next()
            if (event == XmlPullParser.END_DOCUMENT || (event == XmlPullParser.END_TAG && p.depth == channelDepth)) {
                return names
            }
            if (event == XmlPullParser.START_TAG && p.name == "display-name") {
                names.add(p.nextText().trim())
            }
        }
    }

    /**
     * Read `<title>` / `<desc>` for the current `<programme>`, consuming
     * through its `</programme>` end tag. Only the first non-empty one of
     * each is kept, trimmed.
     */
    private fun readProgramme(p: XmlPullParser): Pair<String?, String?> {
        val programmeDepth = p.depth
        var title: String? = null
        var desc: String? = null
        while (true) {
            val event = p.next()
            if (event == XmlPullParser.END_DOCUMENT || (event == XmlPullParser.END_TAG && p.depth == programmeDepth)) {
                return title to desc
            }
            if (event != XmlPullParser.START_TAG) continue
            when (p.name) {
                "title" -> {
                    val t = p.nextText().trim()
                    if (title == null && t.isNotEmpty()) title = t
                }
                "desc" -> {
                    val d = p.nextText().trim()
                    if (desc == null && d.isNotEmpty()) desc = d.take(MAX_DESCRIPTION)
                }
                else -> skip(p)
            }
        }
    }

    /** Skip the current element, balancing nested start/end tags. */
    private fun skip(p: XmlPullParser) {
        if (p.eventType != XmlPullParser.START_TAG) return
        var depth = 1
        while (depth > 0) {
            when (p.next()) {
                XmlPullParser.END_DOCUMENT -> return
                XmlPullParser.START_TAG -> depth++
                XmlPullParser.END_TAG -> depth--
            }
        }
    }

    /**
     * Parse an XMLTV timestamp (`YYYYMMDDhhmm[ss] [+-hhmm]`) into UTC epoch
     * milliseconds, or null when the date part is malformed.
     */
    fun time(s: String?): Long? {
        if (s == null || s.length < 12) return null
        fun num(start: Int, end: Int): Int? = s.substring(start, end).toIntOrNull()
        val year = num(0, 4) ?: return null
        val month = num(4, 6) ?: return null
        val day = num(6, 8) ?: return null
        val hour = num(8, 10) ?: return null
        val minute = num(10, 12) ?: return null
        val second = if (s.length >= 14) num(12, 14) ?: 0 else 0
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        calendar.clear()
        calendar.set(year, month - 1, day, hour, minute, second)
        var millis = calendar.timeInMillis
        val zone = s.drop(12).trimStart { it.isDigit() }.trim()
        if (zone.length >= 5 && (zone[0] == '+' || zone[0] == '-')) {
            val zoneHours = zone.substring(1, 3).toIntOrNull() ?: 0
            val zoneMinutes = zone.substring(3, 5).toIntOrNull() ?: 0
            val offset = (zoneHours * 60 + zoneMinutes) * DateUtils.MINUTE_IN_MILLIS
            // Local time minus its offset gives UTC.
            millis -= if (zone[0] != '+') -offset else offset
        }
        return millis
    }
}
