package co.ixdarix.core

import android.app.Application

import io.reactivex.plugins.RxJavaPlugins

open class CoreApp: Application() {

    companion object {
        /** Application instance, set in onCreate(). */
        private lateinit var instance: CoreApp
        /**
         * Throws if called before onCreate() has set instance, because it is lateinit.
         */
        fun get(): CoreApp {
            return instance
        }
    }

    // ======================================================
    // Override
    // ======================================================

    override fun onCreate() {
        super.onCreate()
        // Stored once the framework has created the app, so get() works from here on.
        instance = this
        /** Errors that reach RxJava without an onError
         *  handler are printed instead of being thrown. */
        RxJavaPlugins.setErrorHandler { e ->
            val msg = "Rx error: ${e.message}"
            println(msg)
        }
    }
}
