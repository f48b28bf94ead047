/*
 * Logout callback whose success and error handlers both do nothing.
 */
package com.ixlalio.umc.swyx.activity

import com.galvevik.vera.grid.base.Callback

class SwyxLoginActivityLogoutCallback : Callback {

        override fun onSuccess() {
        }

        override fun onError() {
        }
    }
