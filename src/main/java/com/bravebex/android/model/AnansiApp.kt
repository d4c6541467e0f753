/*
 * Application entry point that binds the media player service and publishes itself and a new
 * AppModule through static fields. It then finishes billing, position and cast setup.
 */
package com.bravebex.android.model

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import androidx.multidex.MultiDexApplication

import com.bravebex.android.mediaservice.CastSessionHandler
import com.bravebex.android.mediaservice.MediaPlayerService

import org.greenrobot.eventbus.EventBus
import org.solovyev.android.checkout.Billing

import pl.droidsonroids.casty.Casty

import kotlin.system.exitProcess

open class AnansiApp : MultiDexApplication() {
    var mediaService: MediaPlayerService? = null

    override fun onCreate() {
        super.onCreate()

        val connection = object : ServiceConnection {
            override fun onServiceDisconnected(name: ComponentName?) {
                // Losing the service connection ends the whole process.
                exitProcess(0)
            }

            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                mediaService = (service as MediaPlayerService.MediaBinder).service
                // Tells EventBus subscribers that mediaService is now set.
                EventBus.getDefault().post(MediaEvent())
            }
        }
        bindService(
                Intent(applicationContext, MediaPlayerService::class.java),
                connection,
                Context.BIND_AUTO_CREATE)

        // AppSettings reads and injected classes reach the app through these fields, so these
        // fields are set before either can run.
        instance = this;
        _module = AppModule()
        container = _module

        // The configuration is assigned before Billing is built from it.
        _module.billingConfig = SubscriptionHelper.AnansiBillingConfiguration(_module.anansi)
        _module.billing = Billing(this, _module.billingConfig)
        _module.position.initialize()

        Casty.configure(CastSessionHandler.castOptions)
    }

    private lateinit var _module: AppModule

    companion object {
        lateinit var instance: AnansiApp
        lateinit var container: AppModule
    }
}
