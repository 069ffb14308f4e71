/*
 * Turns two ValueComparison functions into a DiffUtil item callback. With the defaults, both
 * checks use equality, so an item whose content changed counts as a different item.
 */
package com.tallevik.media.picker.adapter

import androidx.recyclerview.widget.DiffUtil

class ListDiffer<T : Any>(
	private val areItemTheSame: ValueComparison<T> = ValueComparison(),
	private val areContentTheSame: ValueComparison<T> = ValueComparison()
) : DiffUtil.ItemCallback<T>() {

	override fun areItemsTheSame(oldItem: T, newItem: T) = areItemTheSame(oldItem, newItem)

	override fun areContentsTheSame(oldItem: T, newItem: T) = areContentTheSame(oldItem, newItem)
}
