/*
 * Binds a callback to one category as a no-argument function. Invoking it passes that category's
 * category_id on.
 */
package com.example.kayaliott.ui.components

import com.example.kayaliott.models.SeriesCategory

class CategorySelectAction(
    private val onCategorySelected: (String) -> Unit,
    private val category: SeriesCategory
) : () -> Unit {

    override fun invoke() {
        onCategorySelected(category.category_id)
    }
}
