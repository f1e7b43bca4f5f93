/*
 * Dagger scope annotation; AppComponent carries it to share PerApplication bindings.
 */
package com.norneno.domain.di.scope

import javax.inject.Scope

@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class PerApplication
