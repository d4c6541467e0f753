/*
 * Shows the account's access status and subscription, and lets the user buy or switch a
 * subscription through the Checkout billing library, log out, or change the theme. onCreate builds
 * the ActivityCheckout, and onPause stops it. onResume starts it and, once billing is ready,
 * stores the BillingRequests in the shared purchase listener and calls refreshSubscription.
 * refreshSubscription chains three SubscriptionHelper lookups and passes their results to
 * handleSubscriptionDetails, which fills the text fields and may call showSkuButtons. Purchase
 * results come back through the same listener, which refreshes again, so the screen redraws after
 * each attempt.
 */
package com.bravebex.android.activity

import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.style.URLSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.bravebex.android.activity.base.BaseDrawerActivity
import com.bravebex.android.model.AnansiApp
import com.bravebex.android.model.SubscriptionHelper
import com.bravebex.android.model.SubscriptionInfo
import com.bravebex.android.model.SubscriptionStatus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.DateFormat
import org.jetbrains.anko.alert
import org.jetbrains.anko.append
import org.jetbrains.anko.ctx
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.solovyev.android.checkout.ActivityCheckout
import org.solovyev.android.checkout.Billing
import org.solovyev.android.checkout.BillingRequests
import org.solovyev.android.checkout.Checkout
import org.solovyev.android.checkout.EmptyRequestListener
import org.solovyev.android.checkout.Inventory
import org.solovyev.android.checkout.Purchase
import space.traversal.kapsule.required

/**
 * handleIntent reads the same literal string rather than this constant, so a change to the key
 * must be made in both places.
 */
public const val NEEDS_SUBSCRIPTION: String = "needs_subscription"

class AccountActivity : BaseDrawerActivity<AccountActivity>(AccountActivityUI()) {
  protected val _billing: Billing by required { billing }
  protected val _billingConfig: SubscriptionHelper.AnansiBillingConfiguration by required { billingConfig }

  /**
   * lateinit and assigned in onCreate, so touching it any earlier throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var _checkout: ActivityCheckout
  /**
   * handleIntent runs from onNewIntent and on every resume with the same intent. Without this
   * flag, each resume would open another copy of the notice. It is cleared only when that dialog
   * is cancelled.
   */
  internal var _subDialog: Boolean = false

  /**
   * All four views must be assigned before handleSubscriptionDetails runs, because it writes to
   * each of them.
   */
  lateinit var statusField: TextView
  lateinit var subField: TextView
  lateinit var helpField: TextView
  lateinit var subTitle: TextView
  /**
   * showSkuButtons reads this list by index from 0 up to 2. It needs as many buttons as it can
   * fill, or it throws IndexOutOfBoundsException.
   */
  val subButtons: MutableList<Button> = ArrayList()

  /**
   * One listener serves every purchase flow. Its requests field is set in onReady before any buy
   * button exists, because buttons only come from a refresh that already had requests.
   */
  private val _listener = object : EmptyRequestListener<Purchase>() {
    lateinit var requests: BillingRequests
    // A successful purchase reloads the account, so the status text and buttons match the new
    // subscription.
    override fun onSuccess(result: Purchase) {
      refreshSubscription(requests)
    }

    override fun onError(response: Int, e: java.lang.Exception) {
      // A purchase can fail without pausing this screen, so the failed flow ends here for the next tap.
      _checkout.destroyPurchaseFlow()
      // The OK button calls cancel, so any way of closing this dialog triggers onCancelled and
      // refreshes the account.
      alert {
        setTitle("Purchase Error")
        setMessage("The subscription was not purchased.")
        positiveButton(android.R.string.ok) { dialog -> dialog.cancel() }
        onCancelled {
          refreshSubscription(requests)
        }
      }.show()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    title = "Account"

    // Create checkout object
    _checkout = Checkout.forActivity(this, _billing)
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    handleIntent(intent)
  }

  /**
   * A null intent or a missing extra compares unequal to true, so nothing happens in those cases.
   */
  private fun handleIntent(intent: Intent?) {
    if (intent?.getBooleanExtra("needs_subscription", false) == true && !_subDialog) {
      _subDialog = true
      alert {
        setTitle("Subscription Needed")
        setMessage("""
          |Bravebex isn't free for me to run, and sadly that means it isn't free to use.
          |
          |Instead of relying on intrusive ads, I humbly ask that you subscribe to continue listening to episodes.
          |
          |If you decide that Bravebex isn't worth what I'm asking, I thank you for at least giving it a try.
        """.trimMargin())
        positiveButton(android.R.string.ok) { dialog -> dialog.cancel() }
        onCancelled { _subDialog = false }
      }.show()
    }
  }

  override fun onResume() {
    super.onResume()

    // The whenReady callback fires once billing is connected, not synchronously here. The
    // listener's requests and the first refresh therefore happen later than this call.
    _checkout.start()
    _checkout.whenReady(object : Checkout.EmptyListener() {
      override fun onReady(requests: BillingRequests) {
        _listener.requests = requests
        refreshSubscription(requests)
      }
    })

    handleIntent(intent)
  }

  override fun onPause() {
    super.onPause()
    _checkout.stop()
  }

  /**
   * The lookups run in sequence: the active purchase first, then the account's subscription info,
   * then the SKU inventory. Only the innermost success handler holds all three results. A failure
   * at any stage hides the loading indicator, goes to handleError, and skips the later stages.
   */
  fun refreshSubscription(requests: BillingRequests) {
    delayShowLoading("Loading account status...")

    val subHelper = SubscriptionHelper(_checkout, requests)
    subHelper.getActiveSubscription()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .subscribe({ activeSubscription ->
          subHelper.getSubscription()
              .observeOn(AndroidSchedulers.mainThread())
              .subscribeOn(Schedulers.io())
              .subscribe({ subscriptionInfo ->
                subHelper.getInventory()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe({ inventory ->
                      cancelShowLoading()
                      handleSubscriptionDetails(subscriptionInfo, inventory,
                          activeSubscription.purchase, requests);
                    }, {
                      cancelShowLoading()
                      handleError(it)
                    })
              }, {
                cancelShowLoading()
                handleError(it)
              })
        }, {
          cancelShowLoading()
          handleError(it)
        })
  }

  /**
   * Sets the status line, then the subscription line, then the linked help text, and finally
   * decides whether to show buttons. Buttons appear only in two cases: a purchase exists and the
   * account is ACTIVE, or there is no purchase and the account is not ACTIVE.
   */
  private fun handleSubscriptionDetails(sub: SubscriptionInfo, inventory: Inventory.Products, activeSub: Purchase?, requests: BillingRequests) {
    val expiryDate = sub.expires?.let {
      DateFormat.getDateInstance(DateFormat.SHORT).format(it)
    } ?: ""

    // Any status other than the three listed shows No Access.
    statusField.setText(when (sub.status) {
      SubscriptionStatus.TRIAL -> "Free Access (ends $expiryDate)"
      SubscriptionStatus.ACTIVE -> "Full Access"
      SubscriptionStatus.EXPIRED -> "Expired on $expiryDate"
      else -> "No Access"
    })

    // With no purchase from this app, an ACTIVE status means access came from elsewhere.
    // googleSource chooses which label fits.
    if (activeSub == null) {
      subField.setText(when {
        sub.status == SubscriptionStatus.ACTIVE -> if (sub.googleSource) "Borrowed Subscription" else "External Subscription"
        else -> "No Subscription"
      })
    } else {
      // A purchase whose SKU is missing from the loaded subscription products falls back to
      // Unknown Subscription.
      val details = inventory["subs"].getSku(activeSub.sku)
      if (details == null) {
        subField.setText("Unknown Subscription")
      } else {
        subField.setText("${details.displayTitle} (${details.price})")
      }
    }

    // These are hidden first so buttons from an earlier refresh don't linger. showSkuButtons
    // re-shows only the ones it fills.
    subTitle.visibility = View.GONE
    subButtons.forEach { it.visibility = View.GONE }

    if (activeSub != null) {
      // A purchase exists but the account is not ACTIVE. The text treats this as another account's
      // purchase and offers no buttons.
      if (sub.status != SubscriptionStatus.ACTIVE) {
        helpField.setText(SpannableStringBuilder("You have an active subscription, but it is associated with a different Bravebex account. Please log in using the same account that you used to subscribe. To view or cancel your subscription, you can use the ").apply {
          append("Play Store", URLSpan("http://play.google.com/store/apps/details?id=com.bravebex.android"))
          append(" app. If you have any questions about your Bravebex subscription, please contact us at ")
          append("support@audiovault.example", URLSpan("mailto:support@audiovault.example"))
          append(".")
        })
      } else {
        helpField.setText(SpannableStringBuilder("To view or cancel your subscription, you can use the ").apply {
          append("Play Store", URLSpan("http://play.google.com/store/apps/details?id=com.bravebex.android"))
          append(" app. If you have any questions about your Bravebex subscription, please contact us at ")
          append("support@audiovault.example", URLSpan("mailto:support@audiovault.example"))
          append(".\n\nIf you haven't already done so, I would be forever grateful if you left a review for Bravebex on the ")
          append("Play Store", URLSpan("http://play.google.com/store/apps/details?id=com.bravebex.android"))
          append(".")
        })

        // Only this branch passes a non-null activeSub, which turns the buttons into subscription
        // changes.
        showSkuButtons(sub.availableSkus, inventory, activeSub, requests)
      }
    } else if (sub.status == SubscriptionStatus.ACTIVE) {
      if (sub.googleSource) {
        helpField.setText(SpannableStringBuilder("Your subscription has either been canceled or is associated with a different Google Play account. To view or manage your subscription you can use the ").apply {
          append("Play Store", URLSpan("http://play.google.com/store/apps/details?id=com.bravebex.android"))
          append(" app using the same account you originally used to subscribe. If you have any questions about your Bravebex subscription, please contact us at ")
          append("support@audiovault.example", URLSpan("mailto:support@audiovault.example"))
          append(".")
        })
      } else {
        helpField.setText(SpannableStringBuilder("You have an active subscription to Bravebex that was not purchased from within the app. To view or cancel your active subscription you will need to do so from the same place you originally subscribed. If you have any questions about your Bravebex subscription, please contact us at ").apply {
          append("support@audiovault.example", URLSpan("mailto:support@audiovault.example"))
          append(".")
        })
      }
    } else {
      helpField.setText(SpannableStringBuilder("After you purchase a subscription, you will be able to view and cancel it at any time using the ").apply {
        append("Play Store", URLSpan("http://play.google.com/store/apps/details?id=com.bravebex.android"))
        append(" app. If you have any questions about Bravebex subscriptions, please contact us at ")
        append("support@audiovault.example", URLSpan("mailto:support@audiovault.example"))
        append(".")
      })

      showSkuButtons(sub.availableSkus, inventory, activeSub, requests)
    }
  }

  /**
   * Walks availableSkus in order and skips ids that are not in the inventory or that match the
   * owned SKU. Buttons are filled in turn. For example, with availableSkus [a, b, c, d] and b
   * owned, buttons 0, 1 and 2 get a, c and d.
   */
  private fun showSkuButtons(availableSkus: Array<String>, inventory: Inventory.Products, activeSub: Purchase?, requests: BillingRequests) {
    val skus = inventory["subs"].skus
    var buttonIndex = 0
    for (s in availableSkus) {
      val sku = skus.firstOrNull { it.id.code == s }
      // At most three purchase buttons are shown
      if (sku != null && buttonIndex < 3 && sku.id.code != activeSub?.sku) {
        subTitle.visibility = View.VISIBLE
        if (activeSub != null) {
          // With no purchase, the title keeps whatever text it already had. Only the change case
          // sets it here.
          subTitle.setText("Click below to change your subscription:")
        }

        val btn = subButtons[buttonIndex]
        btn.text = "${sku.displayTitle} (${sku.price})"
        // Each refresh replaces this handler, which captures this sku and activeSub. A purchase
        // flow is created on each tap, and the listener's error path destroys it.
        btn.onClick {
          _checkout.createPurchaseFlow(_listener)
          if (activeSub != null) {
            // The owned SKU is swapped for the chosen one. accountId is passed as the developer
            // payload in both calls.
            requests.changeSubscription(mutableListOf(activeSub.sku), sku.id.code, _settings.accountId, _checkout.purchaseFlow)
          } else {
            requests.purchase("subs", sku.id.code, _settings.accountId, _checkout.purchaseFlow)
          }
        }
        btn.visibility = View.VISIBLE
        buttonIndex++
      }
    }
  }

  /**
   * Confirming clears the billing cache, logs out, and resets the media service if one exists. It
   * then opens the login screen in a fresh task and finishes this activity, so Back cannot return
   * here.
   */
  fun doLogout() {
    alert("Log out of Bravebex?") {
      positiveButton("Yes") {
        _billingConfig.clearCache()
        _anansi.logout()
        it.dismiss()
        AnansiApp.instance.mediaService?.reset()

        startActivity(Intent(ctx, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
      }
      negativeButton("No") {
        it.dismiss()
      }
    }.show()
  }

  /**
   * Acts only when the value actually changes. It restarts this activity in a cleared task so the
   * new setting is applied from scratch, and uses a fade instead of the default transition.
   */
  fun toggleLightTheme(enable: Boolean) {
    if (enable != _settings.lightThemeEnabled) {
      _settings.lightThemeEnabled = enable
      startActivity(Intent(this, AccountActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
      overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
  }
}
