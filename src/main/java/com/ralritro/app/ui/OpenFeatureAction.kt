package com.ralritro.app.ui

/** `HomeScreen` callback that opens one given feature through `onOpen`. */
class OpenFeatureAction(
    private val onOpen: (Feature) -> Unit,
    private val feature: Feature
) : () -> Unit {
    /**
     * The feature is fixed at construction, so this runs as a plain no-argument click handler.
     */
    override fun invoke() = onOpen(feature)
}
