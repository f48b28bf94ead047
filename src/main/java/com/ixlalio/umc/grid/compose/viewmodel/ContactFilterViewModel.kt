/*
 * Keeps six contact-source filter flags as LiveData for a screen to observe, backed by
 * ContactFiltersPrefs. loadFilters copies each stored flag into the private mutable fields, and a
 * missing key reads as false. The on…CheckedChange handlers change only these in-memory values.
 * Nothing is stored until saveSources writes all six flags back, so edits made without that call
 * are lost when the ViewModel is cleared.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixlalio.umc.helper.ContactFiltersPrefs
import com.ixlalio.umc.helper.FlavorHelper
import com.ixlalio.umca.App
import kotlinx.coroutines.launch

class ContactFilterViewModel : ViewModel() {
    private val _colleaguesChecked = MutableLiveData<Boolean>()
    private val _personalChecked = MutableLiveData<Boolean>()
    private val _sharedChecked = MutableLiveData<Boolean>()
    private val _groupChecked = MutableLiveData<Boolean>()
    private val _queueChecked = MutableLiveData<Boolean>()
    private val _localChecked = MutableLiveData<Boolean>()

    val colleaguesChecked: LiveData<Boolean> = _colleaguesChecked
    val personalChecked: LiveData<Boolean> = _personalChecked
    val sharedChecked: LiveData<Boolean> = _sharedChecked
    val groupChecked: LiveData<Boolean> = _groupChecked
    val queueChecked: LiveData<Boolean> = _queueChecked
    val localChecked: LiveData<Boolean> = _localChecked
    /**
     * Built from the application context rather than a screen's context, so it can outlive any one
     * screen.
     */
    val prefs = ContactFiltersPrefs(App.appContext)

    fun loadFilters() {
        // viewModelScope runs on the main dispatcher, which is why the plain .value setter can be
        // used here.
        viewModelScope.launch {
            _colleaguesChecked.value = prefs.getBoolean("colleagues_source_key", false)
            _personalChecked.value = prefs.getBoolean("personal_source_key", false)
            _sharedChecked.value = prefs.getBoolean("shared_source_key", false)
            _groupChecked.value = prefs.getBoolean("group_source_key", false)
            _queueChecked.value = prefs.getBoolean("queue_source_key", false)

            // In this flavor the local source is switched on at every load, whatever was stored. A
            // later saveSources then stores that true.
            if (FlavorHelper.isSmartMobileApp()) {
                _localChecked.value = true
            } else {
                _localChecked.value = prefs.getBoolean("local_source_key", false)
            }
        }
    }

    fun onColleaguesCheckedChange(checked: Boolean) {
        _colleaguesChecked.value = checked
    }

    fun onGroupsCheckedChange(checked: Boolean) {
        _groupChecked.value = checked
    }

    fun onQueuesCheckedChange(checked: Boolean) {
        _queueChecked.value = checked
    }

    fun onPersonalCheckedChange(checked: Boolean) {
        _personalChecked.value = checked
    }

    fun onSharedCheckedChange(checked: Boolean) {
        _sharedChecked.value = checked
    }

    fun onLocalCheckedChange(checked: Boolean) {
        _localChecked.value = checked
    }

    fun saveSources() {
        // A flag left null, neither loaded nor changed, is stored as false.
        prefs.putBoolean("colleagues_source_key", _colleaguesChecked.value ?: false)
        prefs.putBoolean("personal_source_key", _personalChecked.value ?: false)
        prefs.putBoolean("shared_source_key", _sharedChecked.value ?: false)
        prefs.putBoolean("local_source_key", _localChecked.value ?: false)
        prefs.putBoolean("group_source_key", _groupChecked.value ?: false)
        prefs.putBoolean("queue_source_key", _queueChecked.value ?: false)
    }
}
