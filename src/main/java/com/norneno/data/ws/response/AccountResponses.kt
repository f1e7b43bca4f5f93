/*
 * Response bodies for sign-in, the client profile, bonuses, documents and the about screen. Each
 * also carries the inherited error, and every parameter has a default.
 */
package com.norneno.data.ws.response

import com.norneno.data.dto.Client
import com.norneno.data.dto.about.About
import com.norneno.data.dto.about.Document
import com.norneno.data.dto.auth.AuthSession
import com.norneno.data.dto.bonuses.BonusReport

class AuthResponse(val auth: AuthSession? = null) : BaseResponse()

class ClientResponse(val data: Client? = null) : BaseResponse()

/**
 * The balance defaults to 0 and the bonus list to empty when the answer lacks them.
 */
class ClientBonusesResponse(val balance: Int = 0, val bonuses: List<BonusReport> = emptyList()) : BaseResponse()

class DocumentsResponse(val documents: List<Document> = emptyList()) : BaseResponse()

class AboutResponse(val about: About? = null) : BaseResponse()
