/*
 * Jackson type token used to write the muted conversation ids as List<String>.
 */
package com.galvevik.vera.swyx.tools

import com.fasterxml.jackson.core.type.TypeReference

internal class AddMutedConversationType : TypeReference<List<String>>() {

}
