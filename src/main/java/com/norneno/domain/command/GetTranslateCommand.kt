/*
 * Loads the translations and caches them under one fixed key.
 */
package com.norneno.domain.command

import com.norneno.data.ws.response.TranslateResponse

class GetTranslateCommand : BaseCommand<TranslateResponse>() {
    override val cacheKey get() = "translates"

    override fun execute() = request(api.getTranslates(), TranslateResponse::class.java)
}
