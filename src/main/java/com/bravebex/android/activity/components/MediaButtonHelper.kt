/*
 * Top-level functions restyle media control buttons to match the state of the app's media service,
 * read through AnansiApp.instance.mediaService on each call. Each function first sets the button's
 * enabled flag from that state. It then uses colorPrimary when the button is enabled and
 * colorPrimaryDark when not. Finally it morphs the button at once (duration 0) into a square
 * buttonSize dip wide, with a corner radius of the same size. A missing service counts as stopped
 * with zero episodes, so every button ends up disabled.
 */
package com.bravebex.android.activity.components

import com.dd.morphingbutton.MorphingButton
import com.dd.morphingbutton.impl.IndeterminateProgressButton
import com.bravebex.android.R
import com.bravebex.android.activity.base.getAttrColor
import com.bravebex.android.mediaservice.MediaState
import com.bravebex.android.model.AnansiApp
import org.jetbrains.anko.dip

fun updatePlayButton(playButton: IndeterminateProgressButton, buttonSize: Int) {
    // A null service falls back to STOPPED, which disables the button on the next line.
    val mediaState = AnansiApp.instance.mediaService?.mediaState ?: MediaState.STOPPED
    playButton.isEnabled = mediaState != MediaState.STOPPED

    // While loading, the button becomes a progress indicator in colorPrimary, with no icon and no
    // disabled colour.
    if (mediaState == MediaState.LOADING) {
        playButton.morphToProgress(
                getAttrColor(R.attr.colorPrimary, playButton.context),
                playButton.context.dip(buttonSize),
                playButton.context.dip(buttonSize),
                playButton.context.dip(buttonSize),
                0,
                -1
        )
    } else {
        // Only PLAYING shows the pause icon; every other non-loading state keeps the play icon.
        var buttonIcon = R.drawable.icon_play
        when (mediaState) {
            MediaState.PLAYING -> buttonIcon = R.drawable.icon_pause
            else -> {}
        }

        val buttonColorAttr = if (playButton.isEnabled) R.attr.colorPrimary else R.attr.colorPrimaryDark
        val playButtonParams = MorphingButton.Params.create()
                .duration(0)
                .cornerRadius(playButton.context.dip(buttonSize))
                .width(playButton.context.dip(buttonSize))
                .height(playButton.context.dip(buttonSize))
                .color(getAttrColor(buttonColorAttr, playButton.context))
                .colorPressed(getAttrColor(R.attr.colorAccent, playButton.context))
                .icon(buttonIcon)

        playButton.morph(playButtonParams)
    }
}

fun updateNextButton(skipButton: MorphingButton, buttonSize: Int) {
    val episodeCount = AnansiApp.instance.mediaService?.episodeCount ?: 0
    // Skipping needs at least two episodes; with 1 or 0 (including a null service), the button is
    // disabled.
    skipButton.isEnabled = episodeCount > 1
    val buttonColorAttr = if (skipButton.isEnabled) R.attr.colorPrimary else R.attr.colorPrimaryDark
    val skipButtonParams = MorphingButton.Params.create()
            .duration(0)
            .cornerRadius(skipButton.context.dip(buttonSize))
            .width(skipButton.context.dip(buttonSize))
            .height(skipButton.context.dip(buttonSize))
            .color(getAttrColor(buttonColorAttr, skipButton.context))
            .colorPressed(getAttrColor(R.attr.colorAccent, skipButton.context))
            .icon(R.drawable.icon_skip)
    skipButton.morph(skipButtonParams)
}

/**
 * The caller passes icon as a drawable resource id, so one function can style several different
 * control buttons.
 */
fun updateCtrlButton(ctrlButton: MorphingButton, icon: Int, buttonSize: Int) {
    val mediaService = AnansiApp.instance.mediaService
    // With a null service, the state check passes because null is not LOADING, but the episode
    // count falls back to 0, so the button is still disabled.
    ctrlButton.isEnabled = mediaService?.mediaState != MediaState.LOADING && (mediaService?.episodeCount ?: 0) > 0
    val buttonColorAttr = if (ctrlButton.isEnabled) R.attr.colorPrimary else R.attr.colorPrimaryDark
    ctrlButton.morph(MorphingButton.Params.create()
            .duration(0)
            .cornerRadius(ctrlButton.context.dip(buttonSize))
            .width(ctrlButton.context.dip(buttonSize))
            .height(ctrlButton.context.dip(buttonSize))
            .color(getAttrColor(buttonColorAttr, ctrlButton.context))
            .colorPressed(getAttrColor(R.attr.colorAccent, ctrlButton.context))
            .icon(icon)
    )
}
