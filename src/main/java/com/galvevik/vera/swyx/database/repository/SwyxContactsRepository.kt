/*
 * Gives suspend access to the local contact cache. Each method forwards straight to one method of
 * the database's contact DAO, with no filtering, mapping or error handling here, so callers must
 * run these calls from a coroutine.
 */
package com.galvevik.vera.swyx.database.repository

import com.galvevik.vera.swyx.database.db.SwyxAppDatabase
import com.galvevik.vera.swyx.database.entity.ContactType
import com.galvevik.vera.swyx.database.entity.SwyxContactEntity

class SwyxContactsRepository(private val db: SwyxAppDatabase) {
    /**
     * The return type is inferred from the DAO call rather than declared here.
     */
    suspend fun getCachedContactsByType(type: ContactType) = db.contactDao().getContactsByType(type)

    suspend fun getCachedEmployeeChatIds(): List<String> {
        return db.contactDao().getEmployeeChatIds()
    }

    suspend fun saveContactsToCache(contacts: List<SwyxContactEntity>) {
        db.contactDao().insertContacts(contacts)
    }
}
