package com.norneno.data.ws.response

/** Texts of the app by resource entry name, in the chosen language. */
class TranslateResponse : BaseResponse() {
    /**
     * Keys are resource entry names; null when the answer carries no texts.
     */
    val data: Map<String, String>? = null
}
