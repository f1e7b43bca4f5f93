package com.norneno.data.pref

/** Reviews the user complained about; they are left out of the reviews list. */
object FeedbackBanPref : BasePref("feedback_ban") {
    private const val IDS = "ids"

    val bannedIds: Set<String> get() = prefs.getStringSet(IDS, null) ?: emptySet()

    /**
     * Builds a new set, since the one getStringSet returns must not be changed in place. Adding an
     * id twice keeps it once.
     */
    fun addFeedbackIdToBanList(feedbackId: String) = prefs.edit().putStringSet(IDS, bannedIds + feedbackId).apply()
}
