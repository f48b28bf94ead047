/*
 * Holds the signed-in user's profile screen state: name, email, custom status text, phone numbers,
 * avatar, permissions and presence. Data arrives from two places. getProfileFromDB restores a
 * cached copy from the local database, and fetchProfile applies a server profile DTO, loads the
 * avatar and writes a fresh cache entry. Every network path first suspends on
 * SwyxLoginManager.loggedInAlready until it reports true, then reads the access token and the
 * shared restConnector, and silently does nothing if either is null. Presence changes flow through
 * the shared presenceConfigurationDto, which getPresenceConfiguration replaces from the server and
 * the update methods mutate and send back.
 */
package com.ixlalio.umc.swyx.viewmodel

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import com.galvevik.vera.R
import com.galvevik.vera.swyx.database.db.SwyxAppDatabase
import com.galvevik.vera.swyx.database.entity.SwyxProfileEntity
import com.galvevik.vera.swyx.database.repository.SwyxProfileRepository
import com.galvevik.vera.swyx.entity.data.PresenceConfigurationDto
import com.galvevik.vera.swyx.entity.data.SwyxProfileDTO
import com.galvevik.vera.swyx.entity.model.EmployeeContact
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.ixlalio.umc.calls.models.PhoneNumber
import com.ixlalio.umc.grid.compose.viewmodel.Email
import com.ixlalio.umc.swyx.model.SwyxBLFOption
import com.ixlalio.umc.swyx.model.SwyxPermission
import com.ixlalio.umc.swyx.model.SwyxPresenceOption
import com.ixlalio.umc.swyx.utils.ImageToolsHelper
import com.ixlalio.umc.utils.NetworkState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * ViewModel for managing Swyx user profiles.
 */
class SwyxProfileViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Log tag used by most log calls here; a few calls use literal tags instead.
     */
    val tag = SwyxProfileViewModel::class.simpleName

    private val _displayName = MutableLiveData("")
    val displayName: LiveData<String> = _displayName

    private val _userEmail = MutableLiveData("")
    val userEmail: LiveData<String> = _userEmail

    private val _customPresenceState = MutableLiveData("")
    val customPresenceState: LiveData<String> = _customPresenceState

    /**
     * Set by isProfileDataChanged() and cleared by updateProfile; it only tracks whether the
     * edited status text differs from the committed one.
     */
    private val _isProfileDataChanged = MutableStateFlow(false)
    val isProfileDataChanged: StateFlow<Boolean> = _isProfileDataChanged

    /**
     * Starts true and is recomputed by canSave on each edit, so an untouched form counts as
     * savable.
     */
    private val _canSaveChanges = MutableStateFlow(true)
    val canSaveChanges: StateFlow<Boolean> = _canSaveChanges

    private val _imageUri = MutableLiveData<Uri>()
    val imageUri: LiveData<Uri> = _imageUri

    /**
     * Server file id of the current avatar; removeAvatar clears it to an empty string after a
     * successful delete.
     */
    private val _imageFileId = MutableLiveData<String>()
    val imageFileId: LiveData<String> = _imageFileId
    /**
     * Filled from the employee list in fetchProfile when an entry's employeeId matches the login
     * user id.
     */
    private val _contact = MutableLiveData<EmployeeContact>()
    private val contact: LiveData<EmployeeContact> = _contact
    /**
     * Compose snapshot lists, rebuilt wholesale (clear then addAll) in fetchProfile so observers
     * never see a partial merge with old data.
     */
    var faxNumbersList = mutableStateListOf<String>()
    var extensionList = mutableStateListOf<PhoneNumber>()
    var phoneNumberList = mutableStateListOf<PhoneNumber>()

    // Phone numbers of the user
    val mainExtension =
        mutableStateOf<PhoneNumber?>(null)
    val mainNumber = mutableStateOf<PhoneNumber?>(null)
    val hiddenNumbers = mutableStateListOf<PhoneNumber>()

    /**
     * These three presence states are always assigned together by both update methods, so they
     * hold the same option after either call.
     */
    var presenceSelectedOption = mutableStateOf<SwyxPresenceOption>(SwyxPresenceOption.Offline)
    var presenceOption = mutableStateOf<SwyxPresenceOption>(SwyxPresenceOption.Offline)
    var presenceAvatarOption = mutableStateOf<SwyxPresenceOption>(SwyxPresenceOption.Offline)
    var presenceTextAvatar = mutableStateOf<Int>(R.string.empty)
    var blfOption = mutableStateOf<SwyxBLFOption>(SwyxBLFOption.Idle)
    /**
     * Editable copy of the status text; it is compared against customPresenceState to detect
     * unsaved edits, and onCancel resets it. At construction it copies the initial empty string.
     */
    var tempCustomPresenceState = MutableLiveData<String>(customPresenceState.value)
    var emailList = mutableStateListOf<Email>()
    var showErrors by mutableStateOf(false)
    var showEditImageFragment by mutableStateOf(false)
    var showChangeImageFragment by mutableStateOf(false)
    var isEditMode by mutableStateOf(false)
    var isPresenceChangedByUser = false

    var networkState = MutableStateFlow<NetworkState>(NetworkState.NETWORK_CONNECTED)
    private val context: Context
        get() = getApplication<Application>().applicationContext
    /**
     * Mutable presence payload shared by all presence methods; its fields are changed in place, so
     * a later send carries whatever earlier calls left in it.
     */
    private val presenceConfigurationDto = mutableStateOf(PresenceConfigurationDto())
    /**
     * Overwritten with dto.loginUserId in fetchProfile, which may be null.
     */
    var userId: Int? = -1

    var showCallerIDDialog by mutableStateOf(false)
    /**
     * Built once from the singleton database; the cache rows it writes are keyed by the main
     * extension number, or an empty string when none is known.
     */
    private val repository = SwyxProfileRepository(SwyxAppDatabase.getInstance(context))

    /**
     * Retrieves the cached profile data from the database and applies it to the ViewModel.
     */
    fun getProfileFromDB() {
        // Database read runs on IO; if no cached row exists, nothing in the ViewModel changes.
        viewModelScope.launch(Dispatchers.IO) {
            val cachedProfile = repository.getCachedProfile()
            cachedProfile?.let {
                val mappedNumbers = ArrayList<PhoneNumber>()
                // Each cached map uses the keys "phone" and "label", the same keys fetchProfile
                // writes; a missing key becomes an empty string.
                for (map in it.numbers) {
                    val number = PhoneNumber(
                        number = map["phone"] ?: "",
                        label = map["label"] ?: ""
                    )
                    mappedNumbers.add(number)
                }

                // LiveData.value and the snapshot list must be set on the main thread, hence the
                // switch back before assigning.
                withContext(Dispatchers.Main) {
                    _displayName.value = it.name
                    _userEmail.value = it.userEmail
                    _customPresenceState.value = it.customPresenceState
                    phoneNumberList.clear()
                    phoneNumberList.addAll(mappedNumbers)
                }
            }
        }
    }

    /**
     * Applies the user's profile, loads the employee data for the avatar and caches the profile.
     * @param userProfileResponse The user's profile DTO.
     */
    suspend fun fetchProfile(userProfileResponse: SwyxProfileDTO?) {
        // Suspends until the login flow emits true, so no field is touched before login has
        // completed.
        SwyxLoginManager.loggedInAlready.first { it }
        userProfileResponse?.also { dto ->
            userId = dto.loginUserId
            updateDisplayName(dto.name ?: "")
            dto.emailAddress?.let { updateUserEmail(it) }

            // Permissions are applied before the numbers so the permission checks reflect this
            // profile as soon as possible.
            dto.enabledPermissions?.let {
                updatePermissions(it)
                Log.d(tag, "Enabled permissions: ${_enabledProfilePermissions.value}")
            }

            // Assign user numbers
            dto.numbers?.let { numbers ->
                if (numbers.isNotEmpty()){
                    // Preferred case: one entry that has both an internal number and at least one
                    // public number supplies both the main extension and the main office number
                    // (its first public number). Example: entries [{internal "10"}, {internal
                    // "20", public ["+49..."]}] pick the second for both.
                    numbers.firstOrNull { it.internalNumber != null && !it.publicNumbers.isNullOrEmpty() }
                        ?.let { number ->
                            mainExtension.value = PhoneNumber(
                                number = number.internalNumber ?: "",
                                label = context.getString(R.string.phone_number_extension)
                            )
                            mainNumber.value =
                                PhoneNumber(
                                    number = number.publicNumbers?.get(0) ?: "",
                                    label = context.getString(R.string.phone_number_office)
                                )
                        } ?: run {
                        // Fallback when no entry has both: the main extension comes from the first
                        // entry with any internal number and the main number from the first entry
                        // with a non-empty public list, possibly different entries; either may
                        // stay unset.
                        val primaryExtension = numbers.firstOrNull { it.internalNumber != null }
                        primaryExtension?.let {
                            mainExtension.value = PhoneNumber(
                                number = it.internalNumber ?: "",
                                label = context.getString(R.string.phone_number_extension)
                            )
                        }
                        val primaryNumber = numbers.firstOrNull { it.publicNumbers.isNullOrEmpty().not() }
                        primaryNumber?.let {
                            mainNumber.value =
                                PhoneNumber(
                                    number = it.publicNumbers?.get(0) ?: "",
                                    label = context.getString(R.string.phone_number_office)
                                )

                        }
                    }

                    // Candidates are gathered first and de-duplicated with distinct(), which
                    // relies on PhoneNumber's equals.
                    val extensionCandidates = ArrayList<PhoneNumber>()
                    val faxCandidates = ArrayList<String>()
                    val phoneCandidates = ArrayList<PhoneNumber>()

                    for (entry in numbers) {
                        val internalNumber = entry.internalNumber
                        // Only non-empty internal numbers are sorted by type: type 0 becomes an
                        // extension and type 3 a fax number; other types are ignored here. Public
                        // numbers are collected regardless of type.
                        if (!internalNumber.isNullOrEmpty()) {
                            val numberType = entry.type
                            if (numberType != null && numberType == 0) {
                                extensionCandidates.add(
                                    PhoneNumber(
                                        number = internalNumber,
                                        label = context.getString(R.string.phone_number_extension)
                                    )
                                )
                            }
                            if (numberType != null && numberType == 3) {
                                faxCandidates.add(internalNumber)
                            }
                        }
                        entry.publicNumbers?.forEach { publicNumber ->
                            phoneCandidates.add(
                                PhoneNumber(
                                    number = publicNumber,
                                    label = context.getString(R.string.phone_number_office)
                                )
                            )
                        }
                    }
                    // Each list is cleared and refilled, so numbers from a previous profile do not
                    // linger.
                    extensionList.clear()
                    extensionList.addAll(extensionCandidates.distinct())
                    faxNumbersList.clear()
                    faxNumbersList.addAll(faxCandidates.distinct())
                    phoneNumberList.clear()
                    phoneNumberList.addAll(phoneCandidates.distinct())
                    // Hidden numbers are every extension and office number except the chosen main
                    // pair.
                    val hiddenNumbersList = ArrayList<PhoneNumber>()
                    hiddenNumbersList.addAll(extensionList)
                    // remove drops only the first element equal to the main value; a null main
                    // value removes nothing. Example: extensions [10, 11] with main 10 and numbers
                    // [A, B] with main A leave hidden = [11, B].
                    hiddenNumbersList.remove(mainExtension.value)
                    hiddenNumbersList.addAll(phoneNumberList)
                    hiddenNumbersList.remove(mainNumber.value)
                    hiddenNumbers.clear()
                    hiddenNumbers.addAll(hiddenNumbersList)
                    Log.d("Numbers hidden", hiddenNumbers.size.toString())
                }
            }
            // Prepare and fetch the profile avatar
            val accessToken = SessionManager(context).getAccessToken()
            // The avatar lookup only runs when both a token and the REST connector exist;
            // otherwise the profile is still cached below without it.
            val restConnector = SwyxLoginManager.restConnector
            if (accessToken != null && restConnector != null) {
                // Requests up to 100000 employees with an empty filter and then searches the
                // result locally for the logged-in user.
                val employeeResponse =
                    restConnector.getEmployeeList(0, 100000, "", accessToken)
                employeeResponse.body()?.let { employeeList ->
                    viewModelScope.launch(Dispatchers.IO) {
                        // loginUserId is an Int while employeeId is compared as a Long; a null id
                        // never matches. postValue is used because this runs on IO.
                        employeeList.firstOrNull { it.employeeId == dto.loginUserId?.toLong() }?.let { employee ->
                            _contact.postValue(employee)
                            employee.bitmap?.fileId?.let { fileId ->
                                _imageFileId.postValue(fileId)
                                fetchFileByFileId(fileId, File(context.cacheDir, fileId))
                            }
                        }
                    }
                }
            }
            // Numbers written to the cache: if nothing is hidden, fax numbers (labelled "Fax")
            // plus all office numbers; otherwise only the hidden numbers.
            val cachedNumbers = ArrayList<HashMap<String, String>>()
            Log.d("Numbers ",hiddenNumbers.size.toString())
            // Example: a user with one extension and one office number, both chosen as main, has
            // no hidden numbers, so the fax and office lists are cached instead.
            if (hiddenNumbers.isEmpty()) {
                faxNumbersList.forEach { phone ->
                    cachedNumbers.add(hashMapOf("label" to "Fax", "phone" to phone))
                }
                phoneNumberList.forEach { phone ->
                    cachedNumbers.add(hashMapOf("label" to phone.label, "phone" to phone.number))
                }
            } else {
                hiddenNumbers.forEach { phone ->
                    cachedNumbers.add(hashMapOf("label" to phone.label, "phone" to phone.number))
                }
            }
            // The cache row uses the current LiveData values; values posted moments earlier by
            // updateDisplayName or updateUserEmail may not have landed yet.
            viewModelScope.launch {
                repository.saveProfileToCache(
                    SwyxProfileEntity(
                        id = mainExtension.value?.number ?: "",
                        name = _displayName.value ?: "",
                        userEmail = _userEmail.value ?: "",
                        customPresenceState = customPresenceState.value ?: "",
                        avatar = imageUri.value?.path ?: "",
                        numbers = cachedNumbers
                    )
                )
            }

        }
    }

    /**
     * Downloads the avatar file on IO, writes it into imageFile and publishes its Uri. The work is
     * launched, so the method returns before the download finishes.
     */
    private fun fetchFileByFileId(
        fileId: String,
        imageFile: File
    ): ByteArray? {
        var imageBytes: ByteArray? = byteArrayOf()
        viewModelScope.launch(Dispatchers.IO) {
            SwyxLoginManager.loggedInAlready.first { it }
            // Skips the download for AVATAR_REFRESH_COOLDOWN milliseconds after uploadAvatar, so
            // the server copy does not overwrite a freshly uploaded local image. With the
            // timestamp still 0 the check never skips.
            if (System.currentTimeMillis() - lastAvatarUpdateTimestamp < AVATAR_REFRESH_COOLDOWN) {
                Log.d(tag, "Skipping avatar fetch due to recent upload")
                return@launch
            }
            try {

                Log.d(tag, "Profile -> fetchFileByFileId()")
                val accessToken = SessionManager(context).getAccessToken() ?: return@launch
                val restConnector = SwyxLoginManager.restConnector ?: return@launch
                val fileResponse = restConnector.getFile(accessToken, fileId)
                imageBytes = fileResponse.body()?.bytes()
                val responseBytes = imageBytes
                // A missing or empty body leaves the file and imageUri untouched.
                if (responseBytes == null || responseBytes.isEmpty()) return@launch
                // use closes the stream even if write throws; any exception here is caught below
                // and only logged.
                FileOutputStream(imageFile).use { outputStream ->
                    outputStream.write(responseBytes)
                }
                val extractedUri = ImageToolsHelper.extractImageUri(imageFile)
                _imageUri.postValue(extractedUri)

            }catch(e :Exception){
                e.message?.let { Log.d(tag, it) }

            }
        }
        return imageBytes
    }


    /**
     * postValue lets these be called from a background coroutine; the new value reaches observers
     * later on the main thread.
     */
    private fun updateDisplayName(newDisplayName: String) {
        _displayName.postValue(newDisplayName)
    }

    private fun updateUserEmail(newUserEmail: String) {
        _userEmail.postValue(newUserEmail)
    }

   /**
    * Updates the shown avatar and stores its path in the cache row of the main extension; a null
    * Uri stores an empty path.
    */
   fun updateAvatar(newAvatar: Uri?) {
        _imageUri.postValue(newAvatar)
        viewModelScope.launch(Dispatchers.IO) {
            repository.updateAvatar(
                id = mainExtension.value?.number ?: "",
                avatar = newAvatar?.path ?: ""
            )
        }
    }

    /**
     * Shows the new image locally at once, then uploads a 100-pixel-bounded PNG and rolls back to
     * the previous Uri if the server does not answer with success.
     */
    fun uploadAvatar(image: File) {
        // Captured before updateAvatar replaces it, so a failed upload can restore this value.
        val uri = _imageUri.value
        // If the file cannot be decoded the method returns with nothing changed.
        val bitmapImage: Bitmap = BitmapFactory.decodeFile(image.getAbsolutePath()) ?: return
        // Resize
        val resizedBitmap = resizeBitmap(bitmapImage)
        // Convert bitmap to byte array
        val bytes = convertBitmap(resizedBitmap)
        val imageRequestBody = bytes.toRequestBody("application/octet-stream".toMediaTypeOrNull())
        // The local avatar and its cache entry change before the upload is even attempted.
        updateAvatar(ImageToolsHelper.extractImageUri(image))
        // Starts the cooldown checked in fetchFileByFileId.
        lastAvatarUpdateTimestamp = System.currentTimeMillis()
        viewModelScope.launch(Dispatchers.Default) {
            SwyxLoginManager.loggedInAlready.first{it}
            withContext(Dispatchers.Main){
                val accessToken = SessionManager(context).getAccessToken() ?: return@withContext
                val restConnector = SwyxLoginManager.restConnector ?: return@withContext
                val response = restConnector.updateImage(accessToken, imageRequestBody)
                // Restore the previous avatar when the upload was rejected
                if (response?.isSuccessful != true) updateAvatar(uri)
            }
        }

    }

    /**
     * Deletes the server image for fileId; only on a successful response are the file id cleared
     * and the avatar reset to null, which also empties the cached path.
     */
    fun removeAvatar(fileId: String) {
        viewModelScope.launch(Dispatchers.Default) {
            SwyxLoginManager.loggedInAlready.first{it}
            withContext(Dispatchers.Main){
                val accessToken = SessionManager(context).getAccessToken() ?: return@withContext
                val restConnector = SwyxLoginManager.restConnector ?: return@withContext
                val response = restConnector.deleteImage(accessToken, fileId)
                if (response.isSuccessful) {
                    _imageFileId.value = ""
                    updateAvatar(null)
                }
            }
        }
    }

    /**
     * Millisecond timestamp of the last local upload; 0 means no upload yet.
     */
    private var lastAvatarUpdateTimestamp = 0L
    /**
     * Compared against currentTimeMillis differences, so the unit is milliseconds.
     */
    private val AVATAR_REFRESH_COOLDOWN = 10000L // 10 seconds

    private val _enabledProfilePermissions = MutableStateFlow<Set<SwyxPermission>>(emptySet())
    val enabledProfilePermissions: StateFlow<Set<SwyxPermission>> = _enabledProfilePermissions

    /**
     * Uploading needs both the upload and the change permission, while removing (below) needs only
     * the change permission.
     */
    fun isUploadProfilePictureEnabled(): Boolean {
        return enabledProfilePermissions.value.contains(SwyxPermission.UploadOwnUserPictureAllowed) &&
        enabledProfilePermissions.value.contains(SwyxPermission.ChangeOwnUserPictureAllowed)
    }

    fun isRemoveProfilePictureEnabled(): Boolean {
        return enabledProfilePermissions.value.contains(SwyxPermission.ChangeOwnUserPictureAllowed)
    }

    fun isForwardingEnabled(): Boolean {
        return enabledProfilePermissions.value.contains(SwyxPermission.EnableForwardings)
    }

    /**
     * Sets all three presence states and sends the new state to the server via
     * updatePresenceConfiguration.
     */
    fun updatePresenceSelectedOption(option: SwyxPresenceOption) {
        presenceSelectedOption.value = option
        presenceOption.value = option
        presenceAvatarOption.value = option
        updatePresenceConfiguration(option)
    }

    /**
     * Same state update without any server call; used when the state itself came from the server,
     * so nothing is sent back.
     */
    fun updatePresenceSelectedOptionLocally(option: SwyxPresenceOption) {
        presenceSelectedOption.value = option
        presenceAvatarOption.value = option
        presenceOption.value = option
    }

    /**
     * Codes that SwyxPermission.fromCode maps to null are dropped, duplicates collapse in the set,
     * and a null list clears all permissions.
     */
    private fun updatePermissions(enabledPermissions: List<Int>?){
        val perms = enabledPermissions?.mapNotNull { SwyxPermission.fromCode(it) }?.toSet()
            ?: emptySet()
        _enabledProfilePermissions.value = perms
    }

    /**
     * Commits server-provided status text and stores it in the cache row of the main extension; a
     * null text is stored as an empty string.
     */
    private fun updateCustomPresence(newCustomPresence: String?) {
        _customPresenceState.postValue(newCustomPresence)
        viewModelScope.launch(Dispatchers.IO) {
            repository.updateStatusMessage(
                id = mainExtension.value?.number ?: "",
                status = newCustomPresence ?: ""
            )
        }
    }

    /**
     * Commits the edited copy as the status text and writes the same value to the cache.
     */
    private fun saveCustomPresenceChanges() {
        _customPresenceState.postValue(tempCustomPresenceState.value)

        viewModelScope.launch(Dispatchers.IO) {
            repository.updateStatusMessage(
                id = mainExtension.value?.number ?: "",
                status = tempCustomPresenceState.value ?: ""
            )
        }
    }

    /**
     * True whenever the committed and edited texts differ, including when one is null and the
     * other empty.
     */
    private fun isCustomPresenceChanged(): Boolean = customPresenceState.value != tempCustomPresenceState.value

    fun isProfileDataChanged() {
        _isProfileDataChanged.value = isCustomPresenceChanged()
    }

    /**
     * Discards edits by copying the committed text back, then recomputes the changed flag, which
     * becomes false.
     */
    fun onCancel(){
        showErrors = false
        tempCustomPresenceState.value = customPresenceState.value
        isProfileDataChanged()
    }

    /**
     * Saving is allowed only for non-blank text; for example "   " and "" both give false.
     */
    fun canSave(value: String) {
        try{
            val canSave = value.isNotEmpty() && value.isNotBlank()
            _canSaveChanges.value = canSave
        }catch (e:Exception){
            Log.w(tag,"Error caught: $e.")
        }
    }

    /**
     * Only a changed status text triggers a server update; in both branches the changed flag is
     * cleared and the screen is popped.
     */
    fun updateProfile(navController: NavController) {
        if (isCustomPresenceChanged()) {
            saveCustomPresenceChanges()
            presenceConfigurationDto.value.awayText = tempCustomPresenceState.value
            // The flags follow the selected option; Offline and Idle send neither away nor
            // do-not-disturb.
            when (presenceSelectedOption.value) {
                SwyxPresenceOption.Available -> {
                    presenceConfigurationDto.value.isAway = false
                    presenceConfigurationDto.value.doNotDisturb = false
                }
                SwyxPresenceOption.Away -> {
                    presenceConfigurationDto.value.isAway = true
                    presenceConfigurationDto.value.doNotDisturb = false
                }
                SwyxPresenceOption.DoNotDisturb -> {
                    presenceConfigurationDto.value.isAway = false
                    presenceConfigurationDto.value.doNotDisturb = true
                }
                SwyxPresenceOption.Offline -> {
                    presenceConfigurationDto.value.isAway = false
                    presenceConfigurationDto.value.doNotDisturb = false
                }
                SwyxPresenceOption.Idle -> {
                    presenceConfigurationDto.value.isAway = false
                    presenceConfigurationDto.value.doNotDisturb = false
                }
            }
            // The back stack is popped after the send completes or is skipped, whether or not a
            // token and connector were available.
            viewModelScope.launch(Dispatchers.Default) {
                SwyxLoginManager.loggedInAlready.first { it }
                withContext(Dispatchers.Main){
                    val accessToken = SessionManager(context).getAccessToken()
                    val restConnector = SwyxLoginManager.restConnector
                    val userId = accessToken?.userId
                    if (accessToken != null && userId != null && restConnector != null) {
                        restConnector.updatePresenceConfiguration(accessToken, presenceConfigurationDto.value)
                    }
                    _isProfileDataChanged.value = false
                    navController.popBackStack()
                }
            }
        }else{
            _isProfileDataChanged.value = false
            navController.popBackStack()
        }
    }

    /**
     * Maps the option onto the shared DTO flags and sends it. Offline and Idle leave isAway and
     * doNotDisturb at whatever values they already held.
     */
    private fun updatePresenceConfiguration(option:SwyxPresenceOption){
    when (option) {
        SwyxPresenceOption.Available -> {
            presenceConfigurationDto.value.isAway = false
            presenceConfigurationDto.value.doNotDisturb = false
        }
        SwyxPresenceOption.Away -> {
            presenceConfigurationDto.value.isAway = true
            presenceConfigurationDto.value.doNotDisturb = false
        }
        SwyxPresenceOption.DoNotDisturb -> {
            presenceConfigurationDto.value.isAway = false
            presenceConfigurationDto.value.doNotDisturb = true
        }
        SwyxPresenceOption.Offline -> {
        }
        SwyxPresenceOption.Idle -> {
        }
    }
    // The committed status text, not the edited copy, goes with every presence change.
    presenceConfigurationDto.value.awayText = customPresenceState.value
    viewModelScope.launch(Dispatchers.Default) {
        SwyxLoginManager.loggedInAlready.first { it }
        withContext(Dispatchers.Main) {
            val accessToken = SessionManager(context).getAccessToken()
            val restConnector = SwyxLoginManager.restConnector
            val userId = accessToken?.userId
            if (accessToken != null && userId != null && restConnector != null) {
                restConnector.updatePresenceConfiguration(accessToken, presenceConfigurationDto.value)
            }
        }

    }
}
    /**
     * Loads the server presence configuration and mirrors it locally without sending anything
     * back. Do-not-disturb wins over away: a config with both flags true selects DoNotDisturb, and
     * one with neither selects Available.
     */
    fun getPresenceConfiguration() {
        viewModelScope.launch(Dispatchers.Default) {
            SwyxLoginManager.loggedInAlready.first { it }

            Log.d(tag, "getPresenceConfiguration() called")

            val accessToken = SessionManager(context).getAccessToken()
            val restConnector = SwyxLoginManager.restConnector
            val userId = accessToken?.userId

            // Requires both a token and a user id taken from it before calling the server.
            if (userId == null || accessToken == null) {
                Log.w(tag, "Access token or user ID is null, skipping presence configuration fetch")
                return@launch
            }

            if (restConnector == null) {
                Log.w(tag, "Rest connector is not initialized, skipping presence configuration fetch")
                return@launch
            }

            try {
                val response = restConnector.getPresenceConfiguration(userId,accessToken)

                response.body()?.let { presenceConfig ->
                    Log.d(tag, "Presence configuration fetched successfully")

                    // The fetched status text is committed and cached first, then the DTO is
                    // replaced so later presence sends start from the server's values.
                    updateCustomPresence(presenceConfig.awayText)
                    presenceConfigurationDto.value = presenceConfig
                    presenceConfigurationDto.value.loginDeviceType = presenceConfig.loginDeviceType
                    when {
                        presenceConfig.doNotDisturb == true -> updatePresenceSelectedOptionLocally(SwyxPresenceOption.DoNotDisturb)
                        presenceConfig.isAway == true -> updatePresenceSelectedOptionLocally(SwyxPresenceOption.Away)
                        else -> updatePresenceSelectedOptionLocally(SwyxPresenceOption.Available)
                    }
                } ?: run {
                    Log.w(tag, "Presence configuration response body is null")
                }
            } catch (e: Exception) {
                Log.e(tag, "Failed to fetch presence configuration: ${e.message}")
            }
        }
    }

    /** Utils **/
    /** Debounce **/
    fun <T> debounce(windowMs: Long = 500L, block: (T) -> Unit): (T) -> Unit {
        // Each returned function keeps its own lastTime. With the default 500 ms window, calls at
        // 1000, 1300 and 1600 ms run at 1000, are dropped at 1300 (300 ms gap) and run at 1600
        // (600 ms after the last accepted call).
        var lastTime = 0L
        return { value: T ->
            val now = System.currentTimeMillis()
            if (now - lastTime > windowMs) {
                lastTime = now
                block(value)
            }
        }
    }
    /** Bitmap functions to resize images and convert to byte array **/
    private fun resizeBitmap(bitmapImage: Bitmap): Bitmap {
        // Scales the longer side to 100 pixels and keeps the aspect ratio with integer division. A
        // 400x200 image becomes 100x50, a 300x600 image becomes 50x100, and a square one becomes
        // 100x100.
        val scaleWidth = 100
        val scaleHeight = 100
        val newHeight: Int
        val newWidth: Int
        if (bitmapImage.height > bitmapImage.width) {
            newHeight = scaleHeight
            newWidth = bitmapImage.width * scaleWidth / bitmapImage.height
        } else {
            newHeight = bitmapImage.height * scaleHeight / bitmapImage.width
            newWidth = scaleWidth
        }
        return Bitmap.createScaledBitmap(bitmapImage, newWidth, newHeight, true)
    }

    /**
     * Encodes as PNG and then recycles the resized bitmap, so it must not be used after this call.
     */
    private fun convertBitmap(resizedBitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        val byteArray = stream.toByteArray()
        resizedBitmap.recycle()
        return byteArray
    }
}
