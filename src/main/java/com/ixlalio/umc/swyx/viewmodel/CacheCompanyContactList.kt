/*
 * Replaces cached company contacts with the phonebook list, ends loading, then refilters using the
 * new data.
 */
package com.ixlalio.umc.swyx.viewmodel

import com.galvevik.vera.swyx.entity.model.CompanyContactsList

fun SwyxContactListViewModel.cacheCompanyContactList(contactListDTO: CompanyContactsList) {
    _companyContacts.clear()
    _companyContacts.addAll(contactListDTO.mPhonebookList)
    _isLoading.value = false
    filterUsers()
}
