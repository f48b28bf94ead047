/*
 * Kinds of contact, stored as text in the contact table's type column.
 */
package com.galvevik.vera.swyx.database.entity

enum class ContactType {
    Company,
    Employee,
    Phonebook,
}
