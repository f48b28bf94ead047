/*
 * Jackson type token used to read the stored operations back as List<Operation>.
 */
package com.galvevik.vera.swyx.tools

import com.galvevik.vera.swyx.entity.Operation
import com.fasterxml.jackson.core.type.TypeReference

internal class OperationsReadType: TypeReference<List<Operation>>()
