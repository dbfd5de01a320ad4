/*
 * Runs MyFirebaseMessagingService under Robolectric with two messages and a new token, then checks
 * what it logged under the tag FBTEST and in what order.
 */
package com.bravatec.tom.service

import com.alrebex.SdkTestBase
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog

class MyFirebaseMessagingServiceTest : SdkTestBase() {

    @Test
    fun logsMessagesAndNewTokens() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onMessageReceived(RemoteMessage("sender", mapOf("k" to "v"), "body"))
        service.onMessageReceived(RemoteMessage("bare", null, null))
        service.onNewToken("token-1")
        // Only the text after the last ": " is compared, so any prefix is ignored; the bare
        // message should log just its sender.
        val logs = ShadowLog.getLogsForTag("FBTEST").map { it.msg.substringAfterLast(": ") }
        assertEquals(listOf("sender", "{k=v}", "body", "bare", "token-1"), logs)
    }
}
