package com.bravebex.android

import android.content.ComponentName
import android.content.Intent
import apiserver.ApiServer
import com.android.vending.billing.PlayStoreBillingStandIn
import com.bravebex.android.mediaservice.MediaPlayerService
import com.bravebex.android.model.AnansiApp
import com.squareup.picasso.PicassoProvider
import io.paperdb.Paper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The host's part, which Android does for the app on a device: the API server replacement on localhost
 * with the app's base-URL setting pointed at it, the answers to the app's bindService calls (the media
 * service, the billing service) and Picasso's provider. Robolectric's bindService answers with the binder
 * registered when it is called, and AnansiApp binds in onCreate, so this is done just before that.
 * robolectric.properties names this class as the application; everything else comes from the manifest.
 */
class HostedApp : AnansiApp() {
    override fun onCreate() {
        System.setProperty("anansi.baseUrl", server.url)
        val service = Robolectric.buildService(MediaPlayerService::class.java)
        shadowOf(this).setComponentNameAndServiceForBindService(ComponentName(this, MediaPlayerService::class.java), service.get().onBind(Intent()))
        bindBilling(PlayStoreBillingStandIn())
        // Each test is a fresh install, but Paper keeps its book across Robolectric's apps: empty it.
        Paper.init(this)
        Paper.book().destroy()
        super.onCreate()
        service.create()
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    /** Where Checkout looks for the Play Store's billing service. */
    fun bindBilling(billing: PlayStoreBillingStandIn) = shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
        PlayStoreBillingStandIn.bindIntent(), ComponentName(PlayStoreBillingStandIn.PACKAGE, PlayStoreBillingStandIn::class.java.name), billing)

    companion object {
        val server: ApiServer by lazy { ApiServer().apply { start() } }
    }
}
