/*
 * Enum pairing each login outcome with a distinct integer code, numbered zero through twelve in
 * declaration order.
 */
package com.galvevik.vera.swyx.login

enum class LoginState(val state: Int) {
    UNDEFINED(0),
    OK(1),
    BAD_PASSWORD(2),
    EXPIRED_PASSWORD(3),
    ACCOUNT_ACCESS_CHANGED(4),
    ACCOUNT_IDENTITY_CHANGED(5),
    BAD_SERVERNAME_OR_PORT(6),
    WAIT_RETRY_CONFIRMATION(7),
    BAD_CERTIFICATE(8),
    OLD_SERVER_TYPE(9),
    REMOTE_CONNECTOR_FAILED(10),
    LOGIN_REFUSED(11),
    LOGIN_IN_PROGRESS(12)
}
