/*
 * Dagger module that adds the NotificationOwnership singleton to the multibound set of session
 * hooks.
 */
package ru.garsario.garsario.core.push

import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoSet
import ru.garsario.garsario.feature.auth.data.SessionHooks

@Module
interface NotificationOwnershipModule {
    /**
     * Joins the SessionHooks set so logout and wipe invalidate notices.
     */
    @Binds @IntoSet fun hook(value: NotificationOwnership): SessionHooks
}
