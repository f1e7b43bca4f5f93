package com.norneno.data.dto.push

/** What a push notification is about; it rides in the notification's intent as PUSH_TYPE. */
enum class PushType { NEWS, ORDER, FEEDBACK, CHAT }
