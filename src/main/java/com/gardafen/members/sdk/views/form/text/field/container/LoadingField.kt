package com.gardafen.members.sdk.views.form.text.field.container

/**
 * A field container that can show a progress spinner while its value is being checked or its
 * options are being loaded.
 */
interface LoadingField {
    /**
     * True shows the progress spinner; false hides it.
     */
    fun setLoading(loading: Boolean)
}
