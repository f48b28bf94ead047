package com.galvevik.vera.swyx.login

class LoginStatePriority {

    /**
     * Checks which of given states [LoginState] that Login flow assumes as more
     * important.
     */
    fun getHighestPriorityLoginState(
            previousLoginState: LoginState,
            newLoginState: LoginState
    ): LoginState =
            when (previousLoginState) {
                // Password failures stick: BAD_PASSWORD followed by OK still returns BAD_PASSWORD;
                // otherwise the new state wins.
                LoginState.BAD_PASSWORD,
                LoginState.EXPIRED_PASSWORD -> previousLoginState
                else -> newLoginState
            }
}
