/*
 * Plays one voicemail on an Android Auto screen through a Media3 MediaController connected to
 * PlaybackService, and draws a pane that shows loading, error or playback state. On start the
 * screen connects to the service asynchronously. Once connected it attaches a player listener,
 * registers the session token with the car's media playback manager and builds avatar artwork, and
 * only then finds or downloads the audio file and starts it. The flags isLoading, isError and
 * errorMsg, plus the controller's own state, drive onGetTemplate, and state changes call
 * invalidate so the host asks for a new template. onStop halts playback and releases the
 * controller future, so the next start reconnects from scratch.
 */
package com.ixlalio.umc.android_auto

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
import coil.Coil
import coil.request.ImageRequest
import coil.target.Target
import com.galvevik.vera.R
import com.galvevik.vera.grid.portal.PortalRepository
import com.galvevik.vera.grid.roster.RosterUser
import com.galvevik.vera.grid.utils.PhonebookUtils
import com.galvevik.vera.grid.voicemail.util.FileUtils
import com.ixlalio.umc.android_auto.utils.AutoCallUtils
import com.ixlalio.umc.android_auto.utils.AutoUIUtils
import com.ixlalio.umc.grid.compose.utils.resolveAvatarUrl
import com.ixlalio.umc.grid.compose.viewmodel.VoicemailUiColigo
import com.ixlalio.umc.helper.DataResolver
import com.ixlalio.umc.media_player.PlaybackService
import com.ixlalio.umca.App
import com.google.common.util.concurrent.ListenableFuture
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Observes its own lifecycle, so onStart and onStop below follow the screen; voicemailItem is
 * fixed for the life of the screen.
 */
class AutoVoicemailPlayerScreen(
    carContext: CarContext,
    private val voicemailItem: VoicemailUiColigo
) : Screen(carContext),
    DefaultLifecycleObserver {

    /**
     * Used only when the voicemail audio is not already stored locally.
     */
    private val portalRepo = PortalRepository()

    private var mediaController: MediaController? = null
    /**
     * Kept so onStop can release it; mediaController stays null until this future completes on the
     * main executor.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * Ticker that redraws the elapsed time; it exists only while the player reports isPlaying.
     */
    private var progressJob: Job? = null

    /**
     * Starts true, so the first template is a loading pane until the controller connects and
     * playback is prepared; onGetTemplate checks it before isError.
     */
    private var isLoading = true
    private var isError = false
    private var errorMsg = ""

    /**
     * PNG bytes of the caller avatar or fallback image; used as media artwork and decoded again
     * for the row icon.
     */
    private var currentArtwork: ByteArray? = null

    companion object {
        private const val TAG = "AutoVoicemailPlayer"
    }

    init {
        lifecycle.addObserver(this)

        // Enabled callback that takes over back: stops and clears the player before popping so
        // audio does not keep playing after leaving; exceptions are only logged so the pop still
        // happens.
        carContext.onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                try {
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

    override fun onStart(owner: LifecycleOwner) {
        // A new controller future is built on every start because onStop releases the previous
        // one.
        initializeMediaController()
    }

    /**
     * Order: halt audio, cancel the ticker, release the future (Media3 also releases a connected
     * controller), then drop both references so later callbacks see null.
     */
    override fun onStop(owner: LifecycleOwner) {
        try {
            mediaController?.stop()
            mediaController?.clearMediaItems()
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping media playback on stop", e)
        }
        stopProgressUpdates()
        controllerFuture?.let { MediaController.releaseFuture(it) }
        controllerFuture = null
        mediaController = null
    }

    /**
     * Cancels any running ticker first, so at most one loop exists; each second it redraws only
     * while playing, and lifecycleScope also cancels it when the screen is destroyed.
     */
    private fun startProgressUpdates() {
        stopProgressUpdates()
        progressJob = lifecycleScope.launch(Dispatchers.Main) {
            while (true) {
                delay(1000.milliseconds)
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
     * Token points at this app's PlaybackService; the listener runs on the main executor, so the
     * state fields and invalidate are touched on the main thread.
     */
    private fun initializeMediaController() {
        val sessionToken = SessionToken(
            carContext,
            ComponentName(carContext, PlaybackService::class.java)
        )
        controllerFuture = MediaController.Builder(carContext, sessionToken).buildAsync()

        controllerFuture?.addListener({
            try {
                // get() on the completed future throws if the connection failed, which lands in
                // the catch and shows the error pane.
                mediaController = controllerFuture?.get()
                setupPlayerListener()
                // Refresh session token when media controller is ready
                refreshMediaPlaybackToken()
                // The listener is attached before playback starts, so buffering and ready changes
                // from prepareAndPlay are seen.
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
     * Does nothing when PlaybackService has no legacy token; registration failures are logged and
     * ignored, so this can be called repeatedly from the listener below.
     */
    private fun refreshMediaPlaybackToken() {
        PlaybackService.legacyToken?.let {
            try {
                val manager =
                    carContext.getCarService(MediaPlaybackManager::class.java)
                manager.registerMediaPlaybackToken(it)
                Log.d("PlaybackService", "Dynamic token refresh SUCCESS")
            } catch (e: Exception) {
                Log.e("PlaybackService", "Failed to refresh media token", e)
            }
        }
    }

    private fun setupPlayerListener() {
        mediaController?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_READY) {
                    refreshMediaPlaybackToken()
                }
                // BUFFERING shows the loading pane; READY and ENDED clear it; other states, such
                // as IDLE, only redraw.
                when (playbackState) {
                    Player.STATE_BUFFERING -> {
                        isLoading = true
                        invalidate()
                    }

                    Player.STATE_READY -> {
                        isLoading = false
                        invalidate()
                    }

                    Player.STATE_ENDED -> {
                        isLoading = false
                        invalidate()
                    }

                    else -> invalidate()
                }
            }

            // Ties the one-second ticker to actual playback, so a paused or ended voicemail stops
            // refreshing.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                super.onIsPlayingChanged(isPlaying)
                if (isPlaying) {
                    startProgressUpdates()
                } else {
                    stopProgressUpdates()
                }
                invalidate()
            }

            override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
                super.onMediaMetadataChanged(mediaMetadata)
                Log.d(TAG, "Metadata changed: ${mediaMetadata.title}")
                refreshMediaPlaybackToken()
                invalidate()
            }

            // isError is cleared only by playFile, so the error pane stays until another file is
            // played.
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
     * Picks the artwork path: no roster user or an empty resolved URL goes straight to the
     * fallback avatar; otherwise Coil loads the image, and both outcomes hand prepareAndPlay to
     * AutoUIUtils.drawAvatar as its callback.
     */
    private fun loadAvatarAndPrepare() {
        val avatarUrl = voicemailItem.rosterUser?.let { rosterUser ->
            val avatarField = rosterUser.getFieldValue(RosterUser.AVATAR)
            resolveAvatarUrl(avatarField)
        } ?: ""

        if (avatarUrl.isNotEmpty()) {
            val imageLoader = Coil.imageLoader(carContext)
            // allowHardware(false) yields a software bitmap whose pixels can be read by toBitmap
            // and later compressed to PNG.
            val request = ImageRequest.Builder(carContext)
                .data(avatarUrl)
                .size(256, 256)
                .allowHardware(false)
                .target(object : Target {
                    override fun onStart(placeholder: Drawable?) {
                    }

                    override fun onSuccess(result: Drawable) {
                        val bitmap = result.toBitmap(256, 256, Bitmap.Config.ARGB_8888)
                        AutoUIUtils.drawAvatar(carContext, bitmap, false) { processedBitmap ->
                            currentArtwork = bitmapToByteArray(processedBitmap)
                            prepareAndPlay()
                        }
                    }

                    // Left empty because the load failure is handled by the request listener
                    // below, which builds the fallback artwork once.
                    override fun onError(error: Drawable?) {
                    }
                })
                .listener(
                    onError = { _, _ ->
                        AutoUIUtils.drawAvatar(carContext, null, true) { fallbackBitmap ->
                            currentArtwork = bitmapToByteArray(fallbackBitmap)
                            prepareAndPlay()
                        }
                    }
                )
                .build()

            imageLoader.enqueue(request)
        } else {
            AutoUIUtils.drawAvatar(carContext, null, true) { fallbackBitmap ->
                currentArtwork = bitmapToByteArray(fallbackBitmap)
                prepareAndPlay()
            }
        }
    }

    private fun prepareAndPlay() {
        // The voicemail id is both the local lookup key and the base of the saved file name; a
        // stored file is played at once without touching the network.
        val callId = voicemailItem.voicemail.id.toString()
        if (FileUtils.fileExists(carContext, callId)) {
            playFile(FileUtils.getFileById(carContext, callId))
        } else {
            isLoading = true
            invalidate()
            // Shows the loading pane during the download; every failure path below sets isError
            // and clears isLoading so the screen never stays on loading.
            portalRepo.downloadVoicemail(callId)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(
                        call: Call<ResponseBody>,
                        response: Response<ResponseBody>
                    ) {
                        val body = response.body()
                        if (response.isSuccessful && body != null) {
                            // body.bytes() reads the whole response into memory and blocks, so it
                            // runs on IO; file writing happens there too, then state changes
                            // return to Main.
                            lifecycleScope.launch(Dispatchers.IO) {
                                try {
                                    val bytes = body.bytes()
                                    val file = FileUtils.createFile(
                                        carContext,
                                        "$callId.mp3",
                                        bytes
                                    )

                                    withContext(Dispatchers.Main) {
                                        // A null file from createFile is reported with the same
                                        // "File error" text as a bad response.
                                        if (file != null) {
                                            playFile(file)
                                        } else {
                                            isError = true
                                            errorMsg = "File error"
                                            isLoading = false
                                            invalidate()
                                        }
                                    }
                                } catch (e: Exception) {
                                    Log.e(TAG, "Failed reading voicemail bytes or saving file", e)
                                    withContext(Dispatchers.Main) {
                                        isError = true
                                        errorMsg = "Download failed"
                                        isLoading = false
                                        invalidate()
                                    }
                                }
                            }
                        } else {
                            // Non-2xx status or a missing body.
                            isError = true
                            errorMsg = "File error"
                            isLoading = false
                            invalidate()
                        }
                    }

                    // Network or conversion failure, reported as "Download failed" like a read or
                    // save exception.
                    override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                        Log.e(TAG, "Voicemail download failed", t)
                        isError = true
                        errorMsg = "Download failed"
                        isLoading = false
                        invalidate()
                    }
                })
        }
    }

    private fun playFile(file: File) {
        // A null caller becomes an empty string, which later hides the call action and changes the
        // row title fallback.
        val senderNumber = voicemailItem.voicemail.caller ?: ""
        val metadataBuilder = MediaMetadata.Builder()
            .setTitle(DataResolver.getContactNameByNumber(senderNumber))
            .setArtist("Voicemail from $senderNumber")
            .setSubtitle("Voicemail from $senderNumber")
            .setIsPlayable(true)
            .setIsBrowsable(false)
        
        // Artwork is attached only when one of the avatar paths has set it.
        currentArtwork?.let {
            metadataBuilder.setArtworkData(it, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
        }

        val mediaItem = MediaItem.Builder()
            .setUri(Uri.fromFile(file))
            .setMediaId(file.absolutePath)
            .setMediaMetadata(metadataBuilder.build())
            .build()
        
        // Stop and clear first so any earlier item is replaced rather than queued; if the
        // controller is null nothing plays, but the flags below are still cleared.
        mediaController?.apply {
            stop()
            clearMediaItems()
            setMediaItem(mediaItem)
            prepare()
            play()
        }
        // Cleared at once; the BUFFERING state that prepare triggers may set isLoading again until
        // READY.
        isError = false
        isLoading = false
        invalidate()
    }

    /**
     * PNG is lossless, so the quality argument of 100 has no effect on the output.
     */
    private fun bitmapToByteArray(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return stream.toByteArray()
    }

    /**
     * Example: 125000 ms is 125 s, giving "02:05"; minutes are not capped, so 3700000 ms gives
     * "61:40"; zero or negative gives "00:00".
     */
    private fun formatTime(ms: Long): String {
        if (ms <= 0) return "00:00"
        val totalSeconds = ms / 1000
        val minutes = (totalSeconds / 60).toInt()
        val seconds = (totalSeconds % 60).toInt()
        return String.format("%02d:%02d", minutes, seconds)
    }

    /**
     * Three panes in priority order: loading, then error, then the player view.
     */
    override fun onGetTemplate(): Template {
        if (isLoading) {
            return PaneTemplate.Builder(
                Pane.Builder().setLoading(true).build()
            )
                .setHeader(Header.Builder().setTitle("Voicemail Player")
                    .setStartHeaderAction(Action.BACK).build())
                .build()
        }

        if (isError) {
            return PaneTemplate.Builder(
                Pane.Builder()
                    .addRow(Row.Builder().setTitle("Error").addText(errorMsg).build())
                    .build()
            )
                .setHeader(Header.Builder().setTitle("Voicemail Player")
                    .setStartHeaderAction(Action.BACK).build())
                .build()
        }

        // Snapshot taken at build time; the play/pause button below acts on this value, not on the
        // live state at tap time.
        val isPlaying = mediaController?.isPlaying == true
        val senderNumber = voicemailItem.voicemail.caller ?: ""
        val contactName = DataResolver.getContactNameByNumber(senderNumber)
        val currentPos = mediaController?.currentPosition ?: 0L
        // Media3 reports an unknown duration as a negative constant, which coerceAtLeast turns
        // into 0.
        val controllerDur = mediaController?.duration?.coerceAtLeast(0L) ?: 0L
        val declaredDurationSec = (voicemailItem.voicemail.duration ?: 0).toLong()
        // Declared duration is in seconds, so 45 becomes 45000 ms; zero or null leaves it at 0.
        val declaredDur = if (declaredDurationSec > 0L) declaredDurationSec * 1000L else 0L
        // Prefer the server-declared duration; fall back to the one reported by the media controller
        val dur = if (declaredDur > 0L) declaredDur else controllerDur

        // With no known duration only the position is shown, e.g. "00:12" instead of "00:12 /
        // 00:45".
        val timeText = if (dur > 0) {
            "${formatTime(currentPos)} / ${formatTime(dur)}"
        } else {
            formatTime(currentPos)
        }

        // Title falls back from contact name to the raw number to the generic voicemail string
        // when each is blank.
        val mainRowBuilder = Row.Builder()
            .setTitle(contactName.ifBlank { senderNumber.ifBlank { App.appContext.getString(R.string.voicemail) } })
            .addText(if (senderNumber.isNotBlank()) "${App.appContext.getString(R.string.voicemail)} • $senderNumber" else App.appContext.getString(R.string.voicemail))
            .addText(timeText)

        // The PNG is decoded again on each render; if decoding returns null the row simply has no
        // image.
        currentArtwork?.let { byteArray ->
            val bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
            bitmap?.let {
                val carIcon = CarIcon.Builder(IconCompat.createWithBitmap(it))
                    .build()
                mainRowBuilder.setImage(carIcon, Row.IMAGE_TYPE_ICON)
            }
        }

        val mainRow = mainRowBuilder.build()

        val panelBuilder = Pane.Builder()
            .addRow(mainRow)
            .addAction(
                Action.Builder()
                    .setTitle(if (isPlaying) App.appContext.getString(R.string.pause) else App.appContext.getString(R.string.play))
                    .setIcon(
                        CarIcon.Builder(IconCompat.createWithResource(carContext,
                            if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play
                        )).build())
                    .setOnClickListener {
                        // Uses the build-time snapshot, then redraws so the button label and icon
                        // flip.
                        if (isPlaying) {
                            mediaController?.pause()
                        } else {
                            mediaController?.play()
                        }
                        invalidate()
                    }
                    .build()
            )

        // Call action appears only when a caller number exists.
        if (senderNumber.isNotBlank()) {
            panelBuilder.addAction(
                Action.Builder()
                    .setTitle(carContext.getString(R.string.call_label))
                    .setIcon(
                        CarIcon.Builder(
                            IconCompat.createWithResource(
                                carContext,
                                R.drawable.call_icon_modal
                            )
                        ).build()
                    )
                    .setOnClickListener {
                        // Converted to E.164 form before dialing through AutoCallUtils.
                        val e164Number = PhonebookUtils.getE164Number(
                            senderNumber,
                            App.appContext,
                            true
                        )
                        AutoCallUtils.makeCall(e164Number, carContext)
                    }
                    .build()
            )
        }

        val pane = panelBuilder.build()

        // Same titled header with a back action as the loading and error panes.
        return PaneTemplate.Builder(pane)
            .setHeader(Header.Builder().setTitle("Voicemail Player")
                .setStartHeaderAction(Action.BACK).build())
            .build()
    }
}
