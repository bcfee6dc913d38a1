package com.ralritro.app.net

import androidx.compose.runtime.mutableStateListOf
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * In-app log konekcije. Čuva poruke o koracima povezivanja i greškama.
 * Ograničen na poslednjih [MAX_ENTRIES] zapisa.
 */
object ConnectionLog {

    enum class Level { INFO, WARN, ERROR }
    data class Entry(val time: String, val level: Level, val message: String)

    private const val MAX_ENTRIES = 500
    private val fmt = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")

    val entries = mutableStateListOf<Entry>()

    fun info(message: String) = add(Level.INFO, message)
    fun warn(message: String) = add(Level.WARN, message)
    fun error(message: String, throwable: Throwable? = null) {
        val full = if (throwable != null) "$message — ${describe(throwable)}" else message
        add(Level.ERROR, full)
    }

    /**
     * Synchronized so the size check, removal and append run as one step when several threads log
     * at once.
     */
    @Synchronized
    private fun add(level: Level, message: String) {
        // Once 500 entries are stored, the oldest is dropped before the new one is added, so the
        // list never grows past 500.
        if (entries.size >= MAX_ENTRIES) entries.removeAt(0)
        entries.add(Entry(LocalTime.now().format(fmt), level, message))
    }

    fun clear() = entries.clear()

    /** Tekstualni oblik svih zapisa, jedan po redu. */
    fun asText(): String = entries.joinToString("\n") {
        "${it.time} ${it.level} ${it.message}"
    }

    /** Razmotava ceo lanac uzroka — da se vidi tačan korenski uzrok. */
    private fun describe(t: Throwable): String {
        val sb = StringBuilder()
        var cur: Throwable? = t
        // The separator starts empty so it appears only between links, e.g. "A: x ← B: y".
        var sep = ""
        while (cur != null) {
            // A null message is written as an empty string after the colon.
            sb.append(sep).append(cur::class.simpleName).append(": ").append(cur.message ?: "")
            sep = " ← "
            cur = cur.cause
        }
        return sb.toString()
    }
}
