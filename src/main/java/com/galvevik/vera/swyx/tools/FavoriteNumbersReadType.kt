/*
 * Jackson type token used to read a JSON array into List<ContactNumber> through its generic type.
 */
package com.galvevik.vera.swyx.tools

import com.galvevik.vera.swyx.entity.model.ContactNumber
import com.fasterxml.jackson.core.type.TypeReference

internal class FavoriteNumbersReadType : TypeReference<List<ContactNumber>>() {

}
