/*
 * Jackson type token used to load the draft map before adding an entry.
 */
package com.galvevik.vera.swyx.tools

import com.fasterxml.jackson.core.type.TypeReference
import java.util.HashMap

internal class PutDraftMessageReadType : TypeReference<HashMap<String, String>>()
