package com.ixlalio.umc.grid.compose.ui.fragments

/**
 * Pins the item to the parent's top-start corner. It holds no state, so one shared object serves
 * every use.
 */
internal object CheckboxItemTopStartLinks : (androidx.constraintlayout.compose.ConstrainScope) -> Unit {
  
  
  override fun invoke(_this: androidx.constraintlayout.compose.ConstrainScope) {
    _this.top.linkTo(_this.parent.top)
    _this.start.linkTo(_this.parent.start)
  }
}
