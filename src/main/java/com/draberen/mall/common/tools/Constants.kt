package com.draberen.mall.common.tools

import android.net.Uri

object Constants {
    /** The phone's base-layer provider that answers "request_smartisan_id". */
    @JvmField
    val APP_BASE_LAYER_URI: Uri = Uri.parse("content://com.smartisanos.baselayer")
}
