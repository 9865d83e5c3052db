/*
 * Feeds a small XMLTV guide to Xmltv.parse, once as a plain file and once gzipped, and checks the
 * time-window filter, channel matching, title choice and timestamp parsing. Programmes are looked
 * up per MediaEntry: by epg id when one is set, otherwise by display name. Expected times come
 * from Xmltv.time itself, so each moment is written as a UTC clock time on the guide's day.
 */
package com.evvotec.player.data

import java.io.File
import java.util.zip.GZIPOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XmltvTest {
    @get:Rule val folder = TemporaryFolder()

    private val guide = """<?xml version="1.0"?>
        <tv>
          <channel id="One.TV"><display-name>One</display-name></channel>
          <channel id="sport.guide"><display-name>Other name</display-name><display-name>(SPO) Sport HD</display-name></channel>
          <channel id="nobody"><display-name>Nobody</display-name></channel>
          <programme start="20250101090000 +0000" stop="20250101100000 +0000" channel="one.tv"><title>Early</title></programme>
          <programme start="20250101120000 +0200" stop="202501011300 +0200" channel="ONE.TV"><title>  </title><title>Noon</title><desc>About noon</desc><rating><value>PG</value></rating></programme>
          <programme start="20250101100000 +0000" stop="20250101110000 +0000" channel="one.tv"><title>Ten</title></programme>
          <programme start="20250101100000 -0130" stop="20250101110000 -0130" channel="sport.guide"><title>Match</title></programme>
          <programme start="20250101100000 +0000" stop="20250101110000 +0000" channel="nobody"><title>Unwanted</title></programme>
        </tv>"""

    /**
     * For example, utc("0930") is 09:30 UTC on the guide's day; the helper fails if the stamp does
     * not parse.
     */
    private fun utc(hhmm: String) = Xmltv.time("20250101${hhmm}00 +0000")!!

    @Test fun keepsTheWindowForWantedChannelsMatchedByIdOrName() {
        val plain = File(folder.root, "guide.xml").apply { writeText(guide) }
        val gzip = File(folder.root, "guide.gz").apply { GZIPOutputStream(outputStream()).use { it.write(guide.toByteArray()) } }
        for (file in listOf(plain, gzip)) {
            // The wanted id is lower case, while the guide writes One.TV and ONE.TV, so id
            // matching ignores case. Early starts at 09:00, before the 09:30 start of the window,
            // yet is kept because it runs until 10:00.
            val data = Xmltv.parse(file, utc("0930"), utc("1200"), setOf("one.tv"), setOf(guideName("Sport")))
            val one = data.programmes(MediaEntry("1", "One", null, "c", null, null, epgId = "One.TV"))
            // Sorted by start; the first non-blank title is kept; 12:00 +02:00 is 10:00 UTC.
            assertEquals(listOf("Early", "Noon", "Ten"), one.map { it.title })
            // The stop stamp has no seconds and still parses; with its +0200 offset it becomes
            // 11:00 UTC.
            assertEquals(listOf(utc("1000"), utc("1100"), "About noon"), listOf(one[1].start, one[1].end, one[1].description))
            // No epg id: the channel is found by its normalised name, "-0130" is 11:30 UTC.
            val sport = data.programmes(MediaEntry("2", "US: Sport FHD", null, "c", null, null))
            assertEquals(listOf("Match" to utc("1130")), sport.map { it.title to it.start })
            // Only the two wanted channels are counted. Nobody is read from the guide but dropped,
            // so its entry gets no programmes.
            assertEquals(2, data.channels)
            assertEquals(emptyList<Programme>(), data.programmes(MediaEntry("3", "Nobody", null, "c", null, null)))
        }
    }

    @Test fun readsTimestampsWithOrWithoutSecondsAndZone() {
        // Missing seconds count as zero and a missing zone is read as UTC. A stamp without
        // minutes, or one holding a non-digit, yields null.
        assertEquals(utc("1030"), Xmltv.time("202501011030"))
        assertEquals(utc("1030") + 15_000, Xmltv.time("20250101103015"))
        assertEquals(utc("0830"), Xmltv.time("20250101103000 +0200"))
        assertNull(Xmltv.time("2025010110"))
        assertNull(Xmltv.time("2025x1011030"))
    }
}
