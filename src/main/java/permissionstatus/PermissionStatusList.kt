package permissionstatus

import permissions.PermissionStatus

fun List<PermissionStatus>.isAllGranted() = all { it.granted }

/** Refused after a request with "don't ask again": the system no longer shows the request. */
fun List<PermissionStatus>.isPermanentlyDenied() = any { !it.granted && !it.rationale && it.requested }

/**
 * Unlike isPermanentlyDenied this ignores requested, so it is already true before any request.
 */
fun List<PermissionStatus>.isDeniedWithoutRationale() = any { !it.granted && !it.rationale }

fun List<PermissionStatus>.shouldShowRationale() = any { !it.granted && it.rationale }
