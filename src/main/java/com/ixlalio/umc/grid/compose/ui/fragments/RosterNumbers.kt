/*
 * Builds a roster entry's number list, with the extension first and then the alternative numbers
 * in their given order.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

internal object RosterNumbers {
  
  /**
   * For example, "101" with ["200", "300"] gives ["101", "200", "300"].
   */
  fun collect(extension : String, alternativeNumbers : List<String>) : List<String> {
    val result = ArrayList<String>()
    
    // An empty extension is skipped, and duplicates are kept.
    if (extension.length > 0) {
      result.add(extension)
    }
    if (alternativeNumbers.isNotEmpty()) {
      result.addAll(alternativeNumbers)
    }
    
    return result
  }
}
