package com.galvevik.vera.swyx

import android.content.Context
import android.util.Log
import com.galvevik.vera.swyx.entity.data.SwyxProfileDTO
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.galvevik.vera.swyx.tools.PhoneNumberHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * The signed-in user's profile from the server (user/{id}), kept in memory for the own-number
 * checks.
 */
class SwyxUserProfileManager {

    companion object {
        private const val TAG = "SwyxUserProfileManager"

        @Volatile
        private var userProfile: SwyxProfileDTO? = null

        /**
         * Emits the profile fetched from the server; when there is no login or the request fails,
         * the last profile fetched (null before the first one).
         */
        fun getUserProfile(context: Context): Flow<SwyxProfileDTO?> = flow {
            val accessToken = SessionManager(context).getAccessToken()
            val restConnector = SwyxLoginManager.restConnector
            if (accessToken != null && restConnector != null) {
                val response = restConnector.getUserProfile(accessToken)
                if (response?.isSuccessful == true) {
                    userProfile = response.body()
                } else {
                    Log.w(TAG, "getUserProfile failed: code=${response?.code()}")
                }
            }
            emit(userProfile)
        }.flowOn(Dispatchers.IO)

        /**
         * The internal and public numbers of the last profile fetched.
         */
        fun getAllUserNumbers(): Set<String> = buildSet {
            userProfile?.numbers?.forEach { number ->
                number.internalNumber?.let { add(it) }
                number.publicNumbers?.forEach { add(it) }
            }
        }

        fun isMyself(number: String?): Boolean {
            if (number.isNullOrBlank()) return false
            return getAllUserNumbers().any { PhoneNumberHelper.areNumbersMatching(it, number) }
        }

        fun removeUserProfile() {
            userProfile = null
        }
    }
}
