/*
 * Reasons rename refuses an alias: an invalid name, or one already in use.
 */
package com.norvavex.bronline.neizzir.activities.main.commands

enum class CommandRenameError {
    BAD_NAME,
    TAKEN,
}
