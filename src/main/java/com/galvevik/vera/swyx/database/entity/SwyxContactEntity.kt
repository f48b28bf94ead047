/*
 * One contact row; its numbers list is kept in the TEXT numbers column, and chatUserId may be
 * absent.
 */
package com.galvevik.vera.swyx.database.entity

import com.galvevik.vera.swyx.entity.model.ContactNumber

data class SwyxContactEntity(
    val id: Long,
    val name: String,
    val userEmail: String,
    val jobPosition: String,
    val avatar: String,
    val numbers: List<ContactNumber>,
    val type: ContactType,
    val chatUserId: String?,
)
