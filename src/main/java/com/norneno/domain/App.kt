/*
 * On start-up, the application object stores itself in the companion's instance and builds the
 * Dagger AppComponent from an AppModule bound to itself.
 */
package com.norneno.domain

import android.app.Application
import com.norneno.domain.di.component.AppComponent
import com.norneno.domain.di.component.DaggerAppComponent
import com.norneno.domain.di.module.AppModule

class App : Application() {

    lateinit var appComponent: AppComponent

    override fun onCreate() {
        super.onCreate()
        instance = this
        // instance is set before the component is built, so anything created during the build that
        // reads App.instance finds it set.
        appComponent = DaggerAppComponent.builder().appModule(AppModule(this)).build()
    }

    companion object {
        /**
         * Reading this before onCreate has run throws UninitializedPropertyAccessException.
         */
        lateinit var instance: App
    }
}
