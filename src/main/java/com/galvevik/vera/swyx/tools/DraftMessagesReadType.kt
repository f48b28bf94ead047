/*
 * Jackson type token used to read the stored draft messages as a String-to-String HashMap.
 */
package com.galvevik.vera.swyx.tools

import com.fasterxml.jackson.core.type.TypeReference
import java.util.HashMap

internal class DraftMessagesReadType : TypeReference<HashMap<String, String>>()
