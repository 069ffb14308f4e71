/*
 * Single-method callback that hands an arbitrary, possibly null, message back to a caller.
 */
package com.tallevik.util

interface Callback {
  fun handler(message: Any?)
}
