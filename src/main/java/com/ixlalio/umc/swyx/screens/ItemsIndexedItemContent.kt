/*
 * Renders one lazy-list row by choosing a card composable from the runtime type of the item at the
 * given index. Each card gets the same navigation controller, both view models and the network
 * flag held by this class.
 */
package com.ixlalio.umc.swyx.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.galvevik.vera.grid.phonebook.PhonebookContact
import com.galvevik.vera.swyx.entity.model.CompanyContact
import com.galvevik.vera.swyx.entity.model.EmployeeContact
import com.ixlalio.umc.swyx.viewmodel.SwyxContactListViewModel
import com.ixlalio.umc.swyx.viewmodel.SwyxFavoriteViewModel

class ItemsIndexedItemContent<T>(private val items: List<T>, private val navController: NavController, private val viewModel: SwyxContactListViewModel, private val favViewModel: SwyxFavoriteViewModel, private val isNetworkConnected: Boolean) {
    @Composable
    fun invoke(
            item: LazyItemScope,
            index: Int
    ) {
        // The when has no else branch, so a null item or any other type renders nothing.
        // items[index] throws if the index is out of range.
        when(val selectedItem: T? = items[index]) {
            is EmployeeContact -> {
                ItemCardEmployee(selectedItem, navController, viewModel, favViewModel, isNetworkConnected)
            }

            is PhonebookContact -> {
                ItemCardPhonebook(selectedItem, navController, viewModel, favViewModel, isNetworkConnected)
            }

            is CompanyContact -> {
                ItemCardCompany(selectedItem, navController, viewModel, favViewModel, isNetworkConnected)
            }

        }
    }

}
