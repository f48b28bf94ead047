/*
 * Pins an element to its parent's top-start corner; being stateless, one object serves every use.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

internal object CheckboxItemTopStartLinks : (androidx.constraintlayout.compose.ConstrainScope) -> Unit {
  
  
  override fun invoke(scope: androidx.constraintlayout.compose.ConstrainScope) {
    scope.top.linkTo(scope.parent.top)
    scope.start.linkTo(scope.parent.start)
  }
}
