package com.ixlalio.umc.swyx.fragment

import com.galvevik.vera.swyx.entity.model.ContactNumber
import com.google.gson.reflect.TypeToken

/**
 * A [TypeToken] for a list of [ContactNumber].
 */
class ContactNumberListType : TypeToken<List<ContactNumber>>()
