/*
 * Lets app code name the domain layer's AppComponent from app.api.
 */
package app.api

typealias AppComponent = com.norneno.domain.di.component.AppComponent
