package androidx.compose.remote.player.core.state

/**
 * Applies the state in this snapshot to the given [stateUpdater].
 *
 * This extension function iterates through the state values (backed by the underlying map)
 * and pushes them to the destination. It automatically detects the type of each value and
 * invokes the corresponding update method on the [stateUpdater].
 *
 * @param stateUpdater The receiver destination that accepts state updates.
 */
public fun PlayerState.applyTo(stateUpdater: StateUpdater) {
    // The empty apply turns the when into an expression, which the compiler requires to be
    // exhaustive, so a new value type without a branch fails to compile.
    this.values.forEach { name, value ->
        when (value) {
                is RcLong -> stateUpdater.setNamedLong(name, value.value)
                is RcFloat -> stateUpdater.setUserLocalFloat(name, value.value)
                is RcString -> stateUpdater.setUserLocalString(name, value.value)
                is RcInt -> stateUpdater.setUserLocalInt(name, value.value)
                is RcColor -> stateUpdater.setUserLocalColor(name, value.value)
                is RcBitmap -> stateUpdater.setUserLocalBitmap(name, value.value)
            }
            .apply {}
    }
}
