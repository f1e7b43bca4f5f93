/*
 * Formats a client card code can be shown in: QR code or barcode.
 */
package com.norneno.data.dto.vacancies

enum class ClientCardType { QR_CODE, BARCODE }
