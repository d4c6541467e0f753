package com.bravebex.android.model

import com.bravebex.android.anansisdk.Anansi
import com.bravebex.android.anansisdk.IAnansi

import org.solovyev.android.checkout.Billing

/**
 * Holds the app-wide service client, settings and position store; AnansiApp.onCreate assigns the
 * two billing fields, and reading them earlier throws.
 */
class AppModule {
    val anansi: IAnansi = Anansi()
    val settings: IAppSettings = AppSettings()
    lateinit var billingConfig: SubscriptionHelper.AnansiBillingConfiguration
    lateinit var billing: Billing
    val position: IPositionManager = PositionManager()
}
