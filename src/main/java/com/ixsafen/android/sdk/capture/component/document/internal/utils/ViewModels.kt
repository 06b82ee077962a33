package com.ixsafen.android.sdk.capture.component.document.internal.utils

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * The fragment's view model of type VM, made on first read by the factory that factoryProducer
 * gives and kept by the fragment's view model store.
 */
internal inline fun <reified VM : ViewModel> Fragment.viewModels(
    noinline factoryProducer: () -> ViewModelProvider.Factory
): Lazy<VM> = lazy(LazyThreadSafetyMode.NONE) {
    // The factory is asked for only on the first read, so it may be injected after the property is
    // declared. NONE assumes reads come on one thread.
    ViewModelProvider(this, factoryProducer()).get(VM::class.java)
}

/**
 * A factory whose every view model comes from create.
 */
internal fun <VM : ViewModel> createViewModelFactory(create: () -> VM): ViewModelProvider.Factory =
    object : ViewModelProvider.Factory {
        // The cast is unchecked: create must return the class that was asked for, or the caller
        // fails with ClassCastException.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = create() as T
    }
