/*
 * Replaces cached company contacts with the converted list, ends loading, then refilters using
 * them.
 */
package com.ixlalio.umc.swyx.viewmodel

import com.galvevik.vera.swyx.entity.model.CompanyContact

fun SwyxContactListViewModel.cacheCompanyContacts(converted: List<CompanyContact>) {
    _companyContacts.clear()
    _companyContacts.addAll(converted)
    _isLoading.value = false
    filterUsers()
}
