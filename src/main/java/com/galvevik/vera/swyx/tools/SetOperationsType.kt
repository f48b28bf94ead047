/*
 * Jackson type token used to write the operations list with its element type.
 */
package com.galvevik.vera.swyx.tools

import com.galvevik.vera.swyx.entity.Operation
import com.fasterxml.jackson.core.type.TypeReference

internal class SetOperationsType: TypeReference<List<Operation>>()
