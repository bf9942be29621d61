/*
 * Recognises tracker bodies inside message text by splitting on colons. parse and isHidden pick
 * out name assignments, parseRelayText and display pick out relayed tracker text, and short gives
 * a four-digit label for a node.
 */
package com.cyletor.domain

/**
 * Message bodies that concern radio trackers, a tracker being named by its
 * node number in hex:
 * - `tracker:assign:<node>:<name>` gives the tracker a name; a control body, kept off the feed.
 * - `tracker:text:<node>:<text>` is text the tracker sent, relayed by a member.
 * Any other body is plain text.
 */
object TrackerCodec {
    sealed interface Event {
        data class Assign(val node: Long, val name: String) : Event
    }

    private fun fields(body: String, kind: String): Pair<Long, String>? {
        // A limit of 4 keeps colons in the last field, so "tracker:text:a1b2c3d4:SOS:now" yields
        // the text "SOS:now".
        val parts = body.split(':', limit = 4)
        if (parts.size < 4 || parts[0] != "tracker" || parts[1] != kind) return null
        // The node is read as hex, so "a1b2c3d4" becomes 2712847316. A node that isn't hex makes
        // the whole body plain text.
        return parts[2].toLongOrNull(16)?.let { it to parts[3] }
    }

    fun parse(body: String): Event? = fields(body, "assign")?.let { (node, name) -> Event.Assign(node, name) }

    /**
     * True only for assignments. Relayed tracker text stays visible and is shown through display.
     */
    fun isHidden(body: String): Boolean = parse(body) != null

    fun parseRelayText(body: String): Pair<Long, String>? = fields(body, "text")

    fun display(body: String): String = parseRelayText(body)?.second ?: body

    /** The tracker's last four hex digits. */
    fun short(node: Long): String = "%04x".format(node and 0xffff)
}
