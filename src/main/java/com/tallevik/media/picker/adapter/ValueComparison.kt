/*
 * Compares two values with ==, which calls equals for non-null values.
 */
package com.tallevik.media.picker.adapter

class ValueComparison<T> {
	operator fun invoke(first: T, second: T) = first == second
}
