/*
 * Builds and parses "__db/<database>/<entry>" keys that name a .btx entry inside a database, and
 * resolves lookup names against a list of Targets. database and encode normalize names to
 * lowercase with forward slashes and throw IllegalArgumentException for anything outside the
 * allowed form. decode reverses encode and insists on an exact round trip.
 */
package com.norvavex.bronline.neizzir.activities.main.util

import java.util.Locale

object CustomTextureKey {
    const val PREFIX = "__db/"

    fun database(value: String): String {
        // For example, "Textures\\Foo" becomes "textures/foo" and then "foo"; a remaining slash
        // would fail the pattern.
        val normalized = value.replace('\\', '/').lowercase(Locale.ROOT)
            .removePrefix("textures/")
        require(normalized.matches(Regex("[a-z0-9_.-]+")))
        return normalized
    }

    fun encode(databaseName: String, entry: String): String {
        val normalized = entry.replace('\\', '/').lowercase(Locale.ROOT)
        require(normalized.endsWith(".btx") &&
            normalized.split('/').all {
                it.isNotEmpty() && it != "." && it != ".." && !it.contains(':')
            })
        return "$PREFIX${database(databaseName)}/$normalized"
    }

    fun decode(key: String): Target? {
        // Names without the prefix return null, but a prefixed name that is malformed throws
        // instead.
        if (!key.startsWith(PREFIX)) return null
        val remainder = key.removePrefix(PREFIX)
        require(remainder.contains('/'))
        return Target(
            database(remainder.substringBefore('/')),
            remainder.substringAfter('/'),
        ).also { require(encode(it.database, it.entry) == key) }
    }

    fun virtualDatabase(databaseName: String): String =
        "NEIZZIR/custom_db/${database(databaseName)}"

    fun sourceCandidates(name: String, sources: List<Target>): List<Target> {
        val normalized = name.replace('\\', '/').lowercase(Locale.ROOT)
        decode(normalized)?.let { encoded ->
            return sources.filter { it == encoded }
        }
        val exact = sources.filter { it.entry == normalized }
        // Resolution order: an encoded key matches only its identical Target, then exact entry
        // paths are tried, and then a bare file name matches its last segment in any folder.
        return if (exact.isNotEmpty()) {
            exact
        } else if ('/' in normalized) {
            emptyList()
        } else {
            sources.filter { it.entry.substringAfterLast('/') == normalized }
        }
    }

    /**
     * Returns true when the name is listed directly, or when it is an encoded key whose file name
     * is listed; a malformed prefixed name throws from decode.
     */
    fun coveredBy(name: String, replacements: Set<String>): Boolean {
        if (name in replacements) return true
        val encoded = decode(name) ?: return false
        return encoded.entry.substringAfterLast('/') in replacements
    }

    data class Target(val database: String, val entry: String)
}
