/*
 * Jackson type token used to write the muted id list after a removal.
 */
package com.galvevik.vera.swyx.tools

import com.fasterxml.jackson.core.type.TypeReference

internal class RemoveMutedConversationType : TypeReference<List<String>>()
