// Stands in for Firebase Cloud Messaging's push message (com.google.firebase:firebase-messaging, not served):
// only the push's data, as the shop sends it.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
