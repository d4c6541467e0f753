/*
 * Carries no data; AnansiApp posts it when the media service connects.
 */
package com.bravebex.android.model

class MediaEvent
