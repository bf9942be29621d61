/*
 * Builds and parses invite links, so one link carries relay URL, group id, invite code and,
 * optionally, the group key. toString turns the relay's ws or wss URL into its http or https base,
 * and parse turns it back.
 */
package com.cyletor.cloud.protocol

/**
 * An invite as a link a member pastes: `<web base>/join?g=<group>&c=<code>#k=<key>`,
 * built on the relay's web address so the relay URL comes back out of it.
 */
data class InviteLink(val relayUrl: String, val groupId: String, val code: String, val key: String?) {
    override fun toString(): String = "${webBase(relayUrl)}/join?g=$groupId&c=$code" + (key?.let { "#k=$it" } ?: "")

    companion object {
        // Group, code and key accept only letters, digits, '_' and '-'. matchEntire makes any text
        // around the link, even whitespace, fail. A link without the fragment leaves the key group
        // empty, which parse turns into null.
        private val pattern = Regex("""http(s?)://(\S+)/join\?g=([\w-]+)&c=([\w-]+)(?:#k=([\w-]+))?""")

        /** The link in [text], or null when it isn't one; key null when it carries none. */
        fun parse(text: String): InviteLink? = pattern.matchEntire(text)?.destructured?.let { (s, host, group, code, key) ->
            InviteLink("ws$s://$host", group, code, key.ifEmpty { null })
        }

        /** The relay's web address: wss to https, ws to http. */
        fun webBase(relayUrl: String): String = relayUrl.trimEnd('/').replaceFirst(Regex("^ws"), "http")
    }
}
