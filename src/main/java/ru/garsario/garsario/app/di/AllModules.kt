/*
 * Gathers every application Dagger module into one include list, so the root component needs to
 * name only this module plus the view-model, assisted-factory and saved-state modules beside it.
 * The list puts infrastructure first (network, token storage, disk cache, call API, coroutines,
 * notification ownership, realtime, runtime, database, update) and then the feature modules.
 * Dagger ignores the order, so entries can be regrouped freely. The bindings of each included
 * module become part of the graph. If two modules bind the same key, the build fails, and it also
 * fails if a module is dropped while its bindings are still requested. Including the same module
 * twice, directly or through another module, is harmless because Dagger collects included modules
 * as a set.
 */
package ru.garsario.garsario.app.di

import dagger.Module
import ru.garsario.garsario.core.api.NetworkModule
import ru.garsario.garsario.core.api.TokenStorageModule
import ru.garsario.garsario.core.cache.JsonDiskCacheModule
import ru.garsario.garsario.core.calls.CallApiModule
import ru.garsario.garsario.core.di.CoroutinesModule
import ru.garsario.garsario.core.push.NotificationOwnershipModule
import ru.garsario.garsario.core.realtime.RealtimeModule
import ru.garsario.garsario.core.runtime.RuntimeModule
import ru.garsario.garsario.core.runtime.RuntimeSessionModule
import ru.garsario.garsario.core.storage.db.DatabaseModule
import ru.garsario.garsario.core.update.UpdateModule
import ru.garsario.garsario.feature.admin.data.AdminModule
import ru.garsario.garsario.feature.announcements.data.AnnouncementsModule
import ru.garsario.garsario.feature.auth.data.AuthModule
import ru.garsario.garsario.feature.auth.data.DeviceLinkModule
import ru.garsario.garsario.feature.calls.log.CallsLogModule
import ru.garsario.garsario.feature.calls.screen.CallPeopleModule
import ru.garsario.garsario.feature.calls.screen.invite.InviteModule
import ru.garsario.garsario.feature.channels.ChannelsModule
import ru.garsario.garsario.feature.chats.data.ChatHeaderCacheModule
import ru.garsario.garsario.feature.chats.data.ChatInfoModule
import ru.garsario.garsario.feature.chats.data.ChatsModule
import ru.garsario.garsario.feature.chats.data.ChatsSessionModule
import ru.garsario.garsario.feature.chats.data.ReadStateCacheModule
import ru.garsario.garsario.feature.chats.ui.chat.ChatScreenModule
import ru.garsario.garsario.feature.chats.ui.list.MissedCallsModule
import ru.garsario.garsario.feature.chats.ui.media.attach.AttachViewModelModule
import ru.garsario.garsario.feature.chats.ui.media.cache.ChatMediaCacheModule
import ru.garsario.garsario.feature.events.data.EventsModule
import ru.garsario.garsario.feature.families.data.FamiliesModule
import ru.garsario.garsario.feature.families.data.FamiliesSessionModule
import ru.garsario.garsario.feature.feed.data.FeedModule
import ru.garsario.garsario.feature.moderation.data.ModerationModule
import ru.garsario.garsario.feature.reads.data.ReadsModule
import ru.garsario.garsario.feature.safety.data.SafetyHooksModule
import ru.garsario.garsario.feature.safety.data.SafetyModule
import ru.garsario.garsario.feature.settings.data.SettingsModule
import ru.garsario.garsario.feature.statuses.data.StatusesModule
import ru.garsario.garsario.feature.themes.data.ThemesModule
import ru.garsario.garsario.feature.tree.formal.data.FormalTreeModule
import ru.garsario.garsario.feature.users.data.UsersModule
import ru.garsario.garsario.feature.voting.data.PollsModule

// Все модули приложения одним списком для AppGraph.
@Module(
    includes = [
        NetworkModule::class, TokenStorageModule::class,
        JsonDiskCacheModule::class,
        CallApiModule::class,

        CoroutinesModule::class,
        NotificationOwnershipModule::class, RealtimeModule::class,
        RuntimeModule::class,
        RuntimeSessionModule::class,
        DatabaseModule::class,
        UpdateModule::class,

        AdminModule::class, AnnouncementsModule::class, AuthModule::class, DeviceLinkModule::class,
        CallsLogModule::class, CallPeopleModule::class, InviteModule::class,
        ChannelsModule::class,
        ChatHeaderCacheModule::class, ChatInfoModule::class,
        ChatsModule::class,
        ChatsSessionModule::class, ReadStateCacheModule::class,
        ChatScreenModule::class, MissedCallsModule::class,
        AttachViewModelModule::class,
        ChatMediaCacheModule::class,
        EventsModule::class,
        FamiliesModule::class, FamiliesSessionModule::class,
        FeedModule::class,
        ModerationModule::class,
        ReadsModule::class,
        SafetyHooksModule::class,
        SafetyModule::class,
        SettingsModule::class,
        StatusesModule::class,
        ThemesModule::class,
        FormalTreeModule::class,
        UsersModule::class,
        PollsModule::class,
    ],
)
/**
 * This is an object with no members: it carries only the includes list and has no provider methods
 * of its own, so Dagger never needs an instance of it. A new feature module joins the graph only
 * by being added to the list above. Without that entry its bindings stay out of AppGraph, even
 * though the module class itself compiles.
 */
object AllModules
