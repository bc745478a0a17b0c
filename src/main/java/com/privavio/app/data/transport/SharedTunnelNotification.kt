/*
 * Builds the ongoing notification shown while the tunnel runs, with the caller's text and a tap
 * action that opens MainActivity. On Android O and later it first registers a low-importance
 * channel, which the builder then uses through CHANNEL_ID.
 */
package com.privavio.app.data.transport

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.privavio.app.MainActivity
import com.privavio.app.R

object SharedTunnelNotification {
    private const val CHANNEL_ID = "privavio_vpn"

    fun create(context: Context, text: String): Notification {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Channels exist only from Android O, and creating one with an ID that already exists
        // reuses it, so this can run on every update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "PrivaVio VPN", NotificationManager.IMPORTANCE_LOW),
            )
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call share one PendingIntent, which
        // is updated in place rather than duplicated.
        val intent = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, CHANNEL_ID)
        else @Suppress("DEPRECATION") Notification.Builder(context)
        return builder
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("PrivaVio")
            .setContentText(text)
            .setContentIntent(intent)
            .setOngoing(true)
            .build()
    }
}
