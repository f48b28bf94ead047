/*
 * Plays one voicemail on a car screen through a Media3 session service and shows it with a
 * play/pause button and its progress. On start the screen connects a MediaController
 * asynchronously. Once connected, it looks up the caller's avatar from contacts, the database or
 * device contacts, loads it with Coil into PNG artwork, and then plays the cached WAV or downloads
 * it first. The flags isLoading, isError and errorMsg and the field currentArtwork are shared
 * state that onGetTemplate reads each time invalidate is called from player callbacks or a
 * one-second polling job. Both back press and onStop stop playback, and onStop also releases the
 * controller connection.
 */
package com.ixlalio.umc.android_auto.swyx

import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import androidx.activity.OnBackPressedCallback
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.media.MediaPlaybackManager
import androidx.car.app.model.Action
import androidx.car.app.model.CarIcon
import androidx.car.app.model.Header
import androidx.car.app.model.Pane
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.galvevik.vera.R
import com.galvevik.vera.grid.phonebook.local.LocalContactsProvider
import com.galvevik.vera.grid.utils.PhonebookUtils
import com.galvevik.vera.grid.voicemail.util.FileUtils
import com.galvevik.vera.swyx.database.db.SwyxAppDatabase
import com.galvevik.vera.swyx.database.entity.ContactType
import com.galvevik.vera.swyx.entity.model.VoiceMessage
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.galvevik.vera.swyx.tools.PhoneNumberHelper
import com.ixlalio.umc.android_auto.utils.AutoCallUtils
import com.ixlalio.umc.android_auto.utils.AutoUIUtils
import com.ixlalio.umc.media_player.PlaybackService
import com.ixlalio.umc.swyx.utils.ImageToolsHelper
import com.ixlalio.umc.utils.common.managers.Permission
import com.ixlalio.umca.App
import com.google.common.util.concurrent.ListenableFuture
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import coil.Coil
import coil.request.ImageRequest
import coil.target.Target

/**
 * The given VoiceMessage is the only item this screen plays: callId selects the audio file, and
 * callingName and callingNumber feed the metadata, the row text and the call action.
 */
class SwyxAutoVoicemailPlayerScreen(
    carContext: CarContext,
    private val voicemailItem: VoiceMessage
) : Screen(carContext), DefaultLifecycleObserver {

    /**
     * MediaController used to connect to PlaybackService
     */
    private var mediaController: MediaController? = null

    /**
     * Future used to track the async connection of MediaController
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null

    /**
     * Polling coroutine that is non-null only between startProgressUpdates and
     * stopProgressUpdates; each start replaces it, so at most one loop runs.
     */
    private var progressJob: Job? = null

    /**
     * PNG bytes of the avatar artwork, set in every branch of loadAvatarAndPrepare before
     * prepareAndPlay runs; used as media metadata artwork and decoded again for the row icon.
     */
    private var currentArtwork: ByteArray? = null
    /**
     * Starts true so the first template is a spinner; onGetTemplate checks loading before error,
     * so every error path must also clear this flag or the message never shows.
     */
    private var isLoading = true
    private var isError = false
    /**
     * Shown only when isError is set and isLoading is clear.
     */
    private var errorMsg = ""

    init {
        // Registering the screen as its own observer routes its lifecycle to onStart and onStop
        // below, which connect and release the controller.
        lifecycle.addObserver(this)

        // Handle back press to ensure audio stops immediately
        carContext.onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                try {
                    // Failures are logged and swallowed so the pop below still runs.
                    mediaController?.stop()
                    mediaController?.clearMediaItems()
                } catch (e: Exception) {
                    Log.e(TAG, "Error stopping media playback on back", e)
                }
                screenManager.pop()
            }
        })
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        // Resetting the flags lets a screen that comes back from stopped show the spinner and
        // retry with a fresh controller, because onStop released the previous one.
        isError = false
        isLoading = true
        initializeMediaController()
    }

    override fun onStop(owner: LifecycleOwner) {
        try {
            mediaController?.stop()
            mediaController?.clearMediaItems()
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping media playback on stop", e)
        }

        // Stop polling and release async subscriptions when out of scope
        stopProgressUpdates()
        // releaseFuture cancels a pending connection or releases a connected controller; clearing
        // controllerFuture makes a still-pending listener fail its identity check and return.
        controllerFuture?.let { MediaController.releaseFuture(it) }
        controllerFuture = null
        mediaController = null
    }

    /**
     * Cancelling first keeps a single loop; each one-second tick calls invalidate only while
     * playing, which advances the position text built in onGetTemplate.
     */
    private fun startProgressUpdates() {
        stopProgressUpdates()
        progressJob = lifecycleScope.launch(Dispatchers.Main) {
            while (true) {
                delay(1000.toDuration(DurationUnit.MILLISECONDS))
                if (mediaController?.isPlaying == true) {
                    invalidate()
                }
            }
        }
    }

    private fun stopProgressUpdates() {
        progressJob?.cancel()
        progressJob = null
    }

    /**
     * Step 1: Connect to the remote session
     */
    private fun initializeMediaController() {
        // The token targets this app's PlaybackService component, so the controller talks to that
        // service's session.
        val sessionToken = SessionToken(carContext, ComponentName(carContext, PlaybackService::class.java))
        val future = MediaController.Builder(carContext, sessionToken).buildAsync()
        controllerFuture = future

        future.addListener({
            // A future released by onStop, or replaced by a later start, is ignored.
            if (future.isCancelled || future !== controllerFuture) return@addListener
            try {
                // The listener runs after the future completes, so get does not block; it throws
                // if the connection failed, and the catch turns that into the error pane.
                mediaController = future.get()
                // The listener is attached before playback starts so that the state changes caused
                // by prepare and play are seen.
                setupPlayerListener()

                // Immediately push the token to HUD
                refreshMediaPlaybackToken()

                // Step 2: Once connected, load avatar/artwork and start playback
                loadAvatarAndPrepare()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to connect to playback service", e)
                isError = true
                errorMsg = "Playback service error"
                isLoading = false
                invalidate()
            }
        }, ContextCompat.getMainExecutor(carContext))
    }

    /**
     * Step 1.5: Listen for player state changes and refresh HUD token when needed
     */
    private fun setupPlayerListener() {
        mediaController?.addListener(object : Player.Listener {
            // Trace of a normal start: BUFFERING sets the spinner, READY clears it and shows the
            // player row, and ENDED keeps it cleared so the final position stays visible. IDLE
            // changes no flag and only re-renders.
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Refresh the HUD token once the player is buffering or ready
                if (playbackState == Player.STATE_BUFFERING ||
                    playbackState == Player.STATE_READY) {
                    refreshMediaPlaybackToken()
                }

                // When it is ready to play or ended, clear the loading state
                if (playbackState == Player.STATE_READY ||
                    playbackState == Player.STATE_ENDED) {
                    isLoading = false
                }

                if (playbackState == Player.STATE_BUFFERING) {
                    isLoading = true
                }
                invalidate()
            }

            // Polling runs only while audio is actually playing, so a paused screen stops
            // re-rendering every second.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                super.onIsPlayingChanged(isPlaying)
                // Start polling when playing, stop when paused
                if (isPlaying) startProgressUpdates() else stopProgressUpdates()
                invalidate()
            }

            override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
                super.onMediaMetadataChanged(mediaMetadata)
                refreshMediaPlaybackToken()
                invalidate()
            }

            // Any player error replaces the player with the error pane; isLoading is cleared
            // because loading takes priority in onGetTemplate.
            override fun onPlayerError(error: PlaybackException) {
                Log.e(TAG, "onPlayerError: ${error.message}")
                isError = true
                errorMsg = "Playback error"
                isLoading = false
                invalidate()
            }
        })
    }

    /**
     * Republishes the existing service token to the HUD.
     * Called on metadata changes and state changes.
     */
    private fun refreshMediaPlaybackToken() {
        // Reads the static token exposed by PlaybackService; when it is null nothing is
        // registered. Registration failures are logged so that playback carries on.
        val token = PlaybackService.legacyToken
        if (token != null) {
            try {
                val mediaPlaybackManager = carContext.getCarService(MediaPlaybackManager::class.java)
                mediaPlaybackManager.registerMediaPlaybackToken(token)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to refresh media token", e)
            }
        }
    }

    /**
     * Step 2: Load the avatar
     */
    private fun loadAvatarAndPrepare() {
        // Runs the lookup on IO. Priority: the employee contact's cached image file, else its
        // bitmap fileId, else the phonebook contact's avatar, and only when that is still empty, a
        // database match and then a device-contact match on the calling number.
        lifecycleScope.launch(Dispatchers.IO) {
            val callingNumber = voicemailItem.callingNumber
            var iconPath: String? = null

            val employeeContact = voicemailItem.employeeContact
            if (employeeContact != null) {
                val imageFile = ImageToolsHelper.getContactImage(App.appContext, employeeContact)
                if (imageFile.exists() && imageFile.length() > 0) {
                    iconPath = imageFile.absolutePath
                } else {
                    iconPath = employeeContact.bitmap?.fileId
                }
            } else {
                iconPath = voicemailItem.phoneBookContact?.avatar
            }

            // The fallback search needs a calling number; with an empty number the screen goes
            // straight to the placeholder avatar.
            if (iconPath.isNullOrEmpty() && callingNumber.isNotEmpty()) {
                val db = SwyxAppDatabase.getInstance(carContext)
                val dao = db.contactDao()
                // find returns the first match, so when a number is stored under several types,
                // Company wins over Employee, which wins over Phonebook.
                val all = dao.getContactsByType(ContactType.Company) +
                        dao.getContactsByType(ContactType.Employee) +
                        dao.getContactsByType(ContactType.Phonebook)

                // Stored numbers that are null count as no match instead of failing the search.
                val matchedEntity = all.find { entity ->
                    entity.numbers.any { num ->
                        num.number?.let { n -> PhoneNumberHelper.areNumbersMatching(n, callingNumber) } ?: false
                    }
                }

                if (matchedEntity != null) {
                    // A matched entity with a null avatar still ends the search, so device
                    // contacts are not consulted in that case.
                    iconPath = matchedEntity.avatar
                } else {
                    if (Permission.checkContactsPermission(App.appContext)) {
                        // Device contacts are searched only with the contacts permission; null
                        // entries in the list are dropped before matching.
                        val localContact = LocalContactsProvider.INSTANCE?.get()?.contactList
                            ?.filterNotNull()
                            ?.find { lc ->
                                lc.phones.any { p ->
                                    PhoneNumberHelper.areNumbersMatching(p.phone, callingNumber)
                                }
                            }

                        if (localContact != null) {
                            iconPath = localContact.avatarString
                        }
                    }
                }
            }

            val validPath = iconPath
            // Path classification: http, https and content strings go to Coil as they are; an
            // absolute path is used only if the file exists and is non-empty; anything else is
            // tried as a local file and otherwise treated as a fileId to download. For example,
            // "abc123" becomes contactimg/c_abc123.jpg after a successful download.
            val imageModel: Any? = if (!validPath.isNullOrEmpty()) {
                when {
                    validPath.startsWith("http://") || validPath.startsWith("https://") || validPath.startsWith("content://") -> {
                        validPath
                    }
                    validPath.startsWith("/") -> {
                        val file = File(validPath)
                        if (file.exists() && file.length() > 0) file else null
                    }
                    else -> {
                        val localFile = File(validPath)
                        if (localFile.exists() && localFile.length() > 0) localFile
                        else downloadAvatarByFileId(validPath)
                    }
                }
            } else null

            // Every branch ends in prepareAndPlay through a drawAvatar callback, so playback
            // starts even when no avatar is found or the image fails to load.
            withContext(Dispatchers.Main) {
                if (imageModel == null) {
                    AutoUIUtils.drawAvatar(carContext, null, true) { bitmap ->
                        currentArtwork = bitmapToByteArray(bitmap)
                        prepareAndPlay()
                    }
                } else {
                    // allowHardware(false) makes Coil return a software bitmap, which toBitmap and
                    // PNG compression can read; the 256 by 256 size matches the bitmap produced in
                    // onSuccess.
                    val request = ImageRequest.Builder(carContext)
                        .data(imageModel)
                        .size(256, 256)
                        .allowHardware(false)
                        .target(object : Target {
                            override fun onError(error: Drawable?) {
                                AutoUIUtils.drawAvatar(carContext, null, true) { bitmap ->
                                    currentArtwork = bitmapToByteArray(bitmap)
                                    prepareAndPlay()
                                }
                            }

                            override fun onSuccess(result: Drawable) {
                                // The loaded drawable is forced to 256 by 256 ARGB_8888 and passed
                                // to drawAvatar instead of null, unlike the placeholder branches.
                                val bitmap = result.toBitmap(256, 256, Bitmap.Config.ARGB_8888)
                                AutoUIUtils.drawAvatar(carContext, bitmap, false) { circularBitmap ->
                                    currentArtwork = bitmapToByteArray(circularBitmap)
                                    prepareAndPlay()
                                }
                            }
                        })
                        .build()

                    Coil.imageLoader(carContext).enqueue(request)
                }
            }
        }
    }

    /**
     * Returns null when there is no access token or connector, when the body is missing or empty,
     * or on any exception. Otherwise it writes the bytes to filesDir/contactimg/c_<fileId>.jpg,
     * replacing any file with that name.
     */
    private suspend fun downloadAvatarByFileId(fileId: String): File? = withContext(Dispatchers.IO) {
        try {
            val token = SessionManager(App.appContext).getAccessToken() ?: return@withContext null
            val connector = SwyxLoginManager.restConnector ?: return@withContext null
            val dir = File(carContext.filesDir, "contactimg")
            if (!dir.exists()) dir.mkdir()
            val target = File(dir, "c_$fileId.jpg")
            val response = connector.getFile(token, fileId)
            val bytes = response.body()?.bytes() ?: return@withContext null
            if (bytes.isEmpty()) return@withContext null
            FileOutputStream(target).use { it.write(bytes) }
            target
        } catch (e: Exception) {
            Log.e(TAG, "Error downloading avatar for fileId: $fileId", e)
            null
        }
    }

    /**
     * Step 3: Start playback from the cached file or download it first
     */
    private fun prepareAndPlay() {
        // A cached file that exists and is non-empty plays at once; otherwise the screen shows the
        // spinner and downloads the audio.
        val id = voicemailItem.callId
        val localFile = FileUtils.getFileById(carContext, id.toString(), "wav")

        if (localFile != null && localFile.exists() && localFile.length() > 0) {
            playFile(localFile)
        } else {
            isLoading = true
            invalidate()

            // The token and connector are read on the calling thread; if either is null, no
            // network call is made and the authentication error is shown.
            val token = SessionManager(App.appContext).getAccessToken()
            val connector = SwyxLoginManager.restConnector

            if (token != null && connector != null) {
                lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        val downloadCall = connector.downloadVoiceMessage(token, id)
                        // execute is a blocking call, hence the IO dispatcher; a null call or
                        // response falls into the failure branch.
                        val response = downloadCall?.execute()
                        if (response != null && response.isSuccessful && response.body() != null) {
                            val fileName = "$id.wav"
                            // The whole body is read into memory and saved as <callId>.wav before
                            // playback; state changes and playFile are switched back to the main
                            // thread.
                            val newFile = FileUtils.createFile(carContext, fileName, response.body()!!.bytes())
                            if (newFile != null && newFile.exists()) {
                                withContext(Dispatchers.Main) {
                                    playFile(newFile)
                                }
                            } else {
                                withContext(Dispatchers.Main) {
                                    isError = true
                                    errorMsg = "File error"
                                    isLoading = false
                                    invalidate()
                                }
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                isError = true
                                errorMsg = "File error"
                                isLoading = false
                                invalidate()
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Voicemail download failed", e)
                        withContext(Dispatchers.Main) {
                            isError = true
                            errorMsg = "Download failed"
                            isLoading = false
                            invalidate()
                        }
                    }
                }
            } else {
                Log.e(TAG, "Token or Swyx Connector is null")
                isError = true
                errorMsg = "Authentication failed"
                isLoading = false
                invalidate()
            }
        }
    }

    /**
     * The metadata uses callingName as title and "Voicemail from <number>" as artist and subtitle,
     * with artwork only when some was built; the absolute file path serves as the media id.
     */
    private fun playFile(file: File) {
        val showName = voicemailItem.callingName
        val showNumber = voicemailItem.callingNumber

        val metadata = MediaMetadata.Builder()
            .setTitle(showName)
            .setArtist("Voicemail from $showNumber")
            .setSubtitle("Voicemail from $showNumber")
            .setIsPlayable(true)
            .setIsBrowsable(false)
            .apply {
                if (currentArtwork != null) {
                    setArtworkData(currentArtwork, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                }
            }
            .build()

        val mediaItem = MediaItem.Builder()
            .setUri(Uri.fromFile(file))
            .setMediaId(file.absolutePath)
            .setMediaMetadata(metadata)
            .build()

        // Any current item is replaced: stop, clear, set, prepare, then play. If the controller is
        // already null, nothing plays, but loading is still cleared below.
        mediaController?.apply {
            stop()
            clearMediaItems()
            setMediaItem(mediaItem)
            prepare()
            play()
        }

        // Clearing here can be undone right away by the BUFFERING callback, which shows the
        // spinner again until the player is READY.
        isLoading = false
        invalidate()
    }

    private fun bitmapToByteArray(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        // Encode HUD artwork as lossless PNG
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return stream.toByteArray()
    }

    /**
     * Example: 125000 ms gives 125 s, shown as "02:05"; zero or negative input gives "00:00".
     * Minutes do not roll into hours, so 3725 s shows "62:05".
     */
    private fun formatTime(timeMs: Long): String {
        if (timeMs <= 0) return "00:00"
        val totalSeconds = (timeMs / 1000).toInt()
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return String.format("%02d:%02d", minutes, seconds)
    }

    /**
     * Rebuilt on every invalidate. Loading takes priority over error, and error over the player
     * pane.
     */
    override fun onGetTemplate(): Template {
        // Loading state
        if (isLoading) {
            return PaneTemplate.Builder(
                Pane.Builder().setLoading(true).build()
            ).setHeader(
                Header.Builder().setTitle("Voicemail Player").setStartHeaderAction(Action.BACK).build()
            ).build()
        }

        // Error state
        if (isError) {
            return PaneTemplate.Builder(
                Pane.Builder()
                    .addRow(Row.Builder().setTitle("Error").addText(errorMsg).build())
                    .build()
            ).setHeader(
                Header.Builder().setTitle("Voicemail Player").setStartHeaderAction(Action.BACK).build()
            ).build()
        }

        // The value is captured at render time, and the button's click handler uses the same
        // captured value, so a click acts on the state shown at the last render.
        val isPlaying = mediaController?.isPlaying == true
        val callingName = voicemailItem.callingName
        val callingNumber = voicemailItem.callingNumber

        val titleText = when {
            callingName.isNotBlank() -> callingName
            callingNumber.isNotBlank() -> callingNumber
            else -> App.appContext.getString(R.string.voicemail)
        }

        val currentPosition = mediaController?.currentPosition ?: 0L
        // Example: seconds = 42 gives 42000 ms and "00:42". The player's duration is clamped to
        // zero because Media3 reports a negative value while the duration is unknown.
        val expectedDuration = voicemailItem.seconds * 1000L
        val controllerDuration = (mediaController?.duration ?: 0L).coerceAtLeast(0L)
        // Prefer the voicemail's own length, fall back to the player's duration
        val duration = if (expectedDuration > 0L) expectedDuration else controllerDuration

        val currentPosTime = formatTime(currentPosition)
        val totalDurTime = formatTime(duration)
        // With no known duration only the position is shown, e.g. "00:05" instead of "00:05 /
        // 00:42".
        val progressText = if (duration > 0L) "$currentPosTime / $totalDurTime" else currentPosTime

        val rowBuilder = Row.Builder().setTitle(titleText)

        val subtitleText = if (callingNumber.isNotBlank()) {
            "${App.appContext.getString(R.string.voicemail)} • $callingNumber"
        } else {
            App.appContext.getString(R.string.voicemail)
        }
        rowBuilder.addText(subtitleText)
        rowBuilder.addText(progressText)

        // Add Avatar
        val artwork = currentArtwork
        if (artwork != null) {
            // The PNG bytes are decoded again on each render; if decoding fails, the row simply
            // has no image.
            val bitmap = BitmapFactory.decodeByteArray(artwork, 0, artwork.size)
            if (bitmap != null) {
                val carIcon = CarIcon.Builder(IconCompat.createWithBitmap(bitmap)).build()
                rowBuilder.setImage(carIcon, Row.IMAGE_TYPE_ICON)
            }
        }

        // Build Actions
        val pane = Pane.Builder()
            .addRow(rowBuilder.build())
            .addAction(
                Action.Builder()
                    .setTitle(if (isPlaying) App.appContext.getString(R.string.pause) else App.appContext.getString(R.string.play))
                    .setIcon(
                        CarIcon.Builder(
                            IconCompat.createWithResource(
                                carContext,
                                if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play
                            )
                        ).build()
                    )
                    .setOnClickListener {
                        // Re-renders at once; onIsPlayingChanged also calls invalidate when the
                        // player confirms the change.
                        if (isPlaying) mediaController?.pause() else mediaController?.play()
                        invalidate()
                    }
                    .build()
            )

        // The call action appears only when there is a number, and that number is converted to
        // E.164 form before dialing.
        if (callingNumber.isNotBlank()) {
            pane.addAction(
                Action.Builder()
                    .setTitle(carContext.getString(R.string.call_label))
                    .setIcon(CarIcon.Builder(IconCompat.createWithResource(carContext, R.drawable.call_icon_modal)).build())
                    .setOnClickListener {
                        val e164Number = PhonebookUtils.getE164Number(callingNumber, App.appContext, true)
                        AutoCallUtils.makeCall(e164Number, carContext)
                    }
                    .build()
            )
        }

        return PaneTemplate.Builder(pane.build())
            .setHeader(Header.Builder().setTitle("Voicemail Player").setStartHeaderAction(Action.BACK).build())
            .build()
    }

    companion object {
        /**
         * Log tag used for every log line in this screen.
         */
        private const val TAG = "AutoVoicemailPlayer"
    }
}
