/*
 * Watches the search field and, after each edit, passes the trimmed query to the callback and
 * shows the clear button only when that query is not empty.
 */
package com.norvavex.bronline.neizzir.fragments.sborks.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.ImageView

internal class SborksSearchTextWatcher(
    private val clearButton: ImageView,
    private val onSearchChanged: (String) -> Unit
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        // Because of the trim, a query made only of spaces counts as empty.
        val query = s.toString().trim()
        SborksDesignHelper.animateClearButton(clearButton, query.isNotEmpty())
        onSearchChanged(query)
    }
}
