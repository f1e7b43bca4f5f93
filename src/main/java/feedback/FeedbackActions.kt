package feedback

/** Whose reviews the list shows: everybody's (these can be complained about) or the user's own. */
enum class FeedbackActions { ALL, MY }
