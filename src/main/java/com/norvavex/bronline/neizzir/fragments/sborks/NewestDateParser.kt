package com.norvavex.bronline.neizzir.fragments.sborks

import java.util.Date

/**
 * Парсит строку даты в Date через parseDate фрагмента.
 */
internal class NewestDateParser(private val fragment: NeizzirSborksFragment) : (String) -> Date {
    /**
     * Parsing rules and failure behaviour are those of the fragment's parseDate.
     */
    override fun invoke(date: String): Date = fragment.parseDate(date)
}
