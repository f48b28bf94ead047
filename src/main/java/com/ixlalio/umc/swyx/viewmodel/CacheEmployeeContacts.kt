/*
 * Replaces cached employee contacts with the converted list, ends loading, then refilters using
 * them.
 */
package com.ixlalio.umc.swyx.viewmodel

import com.galvevik.vera.swyx.entity.model.EmployeeContact

fun SwyxContactListViewModel.cacheEmployeeContacts(converted: List<EmployeeContact>) {
    _employeeContacts.clear()
    _employeeContacts.addAll(converted)
    _isLoading.value = false
    filterUsers()
}
