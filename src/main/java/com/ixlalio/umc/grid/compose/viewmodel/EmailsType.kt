/*
 * Gson type token that keeps the generic List<Email> type, which erasure would otherwise lose.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import com.google.gson.reflect.TypeToken

class EmailsType : TypeToken<List<Email>>()
