package com.norneno.data.dto.leftmenu

/** The app's sections, as the side / bottom menu, shortcuts and pushes name them. */
enum class MenuTypeItem {
    /**
     * Shortcuts and pushes refer to these constants by name, so renaming one changes what they
     * match.
     */
    HEADER, MENU, SALE, BASKET, ORDER_HISTORY, ORDER_DETAILS, ADDRESS_LIST, PROFILE, REVIEWS, PHONE, SOCIALS,
    NOTIFICATIONS, CHAT, VACANCIES, ABOUT, ADDITIONAL
}
