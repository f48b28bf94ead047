/*
 * Jackson type token used to read the stored muted conversation ids as List<String>.
 */
package com.galvevik.vera.swyx.tools

import com.fasterxml.jackson.core.type.TypeReference

internal class MutedConversationsReadType : TypeReference<List<String>>(){

}
