/*
 * Builds a Dagger map multibinding from a view-model class to an instance of that class. The
 * abstract method at the top declares the map type, so the map exists even with no entries. Each
 * @Binds @IntoMap @ClassKey method after it adds one entry, keyed by the bound class, whose value
 * comes from that class's own binding elsewhere in the graph. Nothing here runs at runtime; Dagger
 * generates the map for whatever component includes this module.
 */
package ru.garsario.garsario.app.di

import androidx.lifecycle.ViewModel
import dagger.Binds
import dagger.Module
import dagger.multibindings.ClassKey
import dagger.multibindings.IntoMap
import dagger.multibindings.Multibinds
import ru.garsario.garsario.app.RootViewModel
import ru.garsario.garsario.app.shell.ContentShareViewModel
import ru.garsario.garsario.app.shell.DesktopShellViewModel
import ru.garsario.garsario.core.update.UpdatePromptViewModel
import ru.garsario.garsario.feature.admin.ui.AdminViewModel
import ru.garsario.garsario.feature.announcements.ui.AnnouncementsViewModel
import ru.garsario.garsario.feature.auth.ui.AuthViewModel
import ru.garsario.garsario.feature.auth.ui.QrLoginViewModel
import ru.garsario.garsario.feature.calls.log.CallsLogViewModel
import ru.garsario.garsario.feature.calls.screen.CallCaptureViewModel
import ru.garsario.garsario.feature.calls.screen.CallNoticesViewModel
import ru.garsario.garsario.feature.calls.screen.FloatingCallDevicesViewModel
import ru.garsario.garsario.feature.calls.screen.invite.InviteViewModel
import ru.garsario.garsario.feature.channels.ChannelsViewModel
import ru.garsario.garsario.feature.chats.ui.blocked.BlockedUsersViewModel
import ru.garsario.garsario.feature.chats.ui.chat.AdminChatViewModel
import ru.garsario.garsario.feature.chats.ui.list.ArchivedChatsViewModel
import ru.garsario.garsario.feature.chats.ui.list.ChatListPresenceViewModel
import ru.garsario.garsario.feature.chats.ui.list.ChatsListViewModel
import ru.garsario.garsario.feature.chats.ui.media.attach.ContactAttachmentViewModel
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.GalleryServicesHolder
import ru.garsario.garsario.feature.chats.ui.newchat.NewChatViewModel
import ru.garsario.garsario.feature.chats.ui.search.MessageSearchViewModel
import ru.garsario.garsario.feature.chats.ui.subgroups.SubgroupsViewModel
import ru.garsario.garsario.feature.events.ui.CreateEventViewModel
import ru.garsario.garsario.feature.events.ui.EventDetailsViewModel
import ru.garsario.garsario.feature.events.ui.EventsArchiveViewModel
import ru.garsario.garsario.feature.events.ui.EventsViewModel
import ru.garsario.garsario.feature.families.ui.CreateFamilyViewModel
import ru.garsario.garsario.feature.families.ui.FamiliesHubViewModel
import ru.garsario.garsario.feature.families.ui.FamilyDetailViewModel
import ru.garsario.garsario.feature.families.ui.FamilyModerationViewModel
import ru.garsario.garsario.feature.families.ui.FindFamilyViewModel
import ru.garsario.garsario.feature.feed.ui.CommentsViewModel
import ru.garsario.garsario.feature.feed.ui.CreatePostViewModel
import ru.garsario.garsario.feature.feed.ui.FeedViewModel
import ru.garsario.garsario.feature.games.ChatGamesViewModel
import ru.garsario.garsario.feature.moderation.ui.AdminModerationViewModel
import ru.garsario.garsario.feature.people.PeoplePresenceViewModel
import ru.garsario.garsario.feature.people.PeopleViewModel
import ru.garsario.garsario.feature.contacts.ui.ContactsMatchViewModel
import ru.garsario.garsario.feature.profile.ui.EditProfileViewModel
import ru.garsario.garsario.feature.profile.ui.NotificationsSettingsViewModel
import ru.garsario.garsario.feature.profile.ui.PrivacySettingsViewModel
import ru.garsario.garsario.feature.profile.ui.ProfileViewModel
import ru.garsario.garsario.feature.profile.ui.SecurityViewModel
import ru.garsario.garsario.feature.profile.ui.UserCardViewModel
import ru.garsario.garsario.feature.safety.ui.AdminReportsViewModel
import ru.garsario.garsario.feature.safety.ui.DeleteAccountViewModel
import ru.garsario.garsario.feature.safety.ui.ReportViewModel
import ru.garsario.garsario.feature.safety.ui.TermsGateViewModel
import ru.garsario.garsario.feature.settings.diagnostics.CallDiagnosticsViewModel
import ru.garsario.garsario.feature.settings.ui.SettingsViewModel
import ru.garsario.garsario.feature.statuses.ui.StatusesViewModel
import ru.garsario.garsario.feature.themes.ui.ThemesViewModel
import ru.garsario.garsario.feature.tree.formal.ui.FormalTreeViewModel
import ru.garsario.garsario.feature.tree.ui.FamilySettingsViewModel
import ru.garsario.garsario.feature.tree.ui.LivingTreeViewModel
import ru.garsario.garsario.feature.tree.ui.RelativesTreeViewModel
import ru.garsario.garsario.feature.voting.ui.CreatePollViewModel
import ru.garsario.garsario.feature.voting.ui.PollArchiveViewModel
import ru.garsario.garsario.feature.voting.ui.PollDetailsViewModel
import ru.garsario.garsario.feature.voting.ui.VotingViewModel
import ru.garsario.garsario.ui.wallpaper.AutumnWallpaperViewModel
import ru.garsario.garsario.ui.wallpaper.ChatWallpaperViewModel

/** Binds every view model into a map keyed by its class. */
@Module
internal abstract class ViewModelsModule {
    @Multibinds
    abstract fun all(): Map<Class<*>, @JvmSuppressWildcards ViewModel>
    @Binds @IntoMap @ClassKey(AutumnWallpaperViewModel::class)
    abstract fun ui_wallpaper_AutumnWallpaperViewModel(vm: AutumnWallpaperViewModel): ViewModel
    @Binds @IntoMap @ClassKey(ChatWallpaperViewModel::class)
    abstract fun ui_wallpaper_ChatWallpaperViewModel(vm: ChatWallpaperViewModel): ViewModel
    @Binds @IntoMap @ClassKey(PollArchiveViewModel::class)
    abstract fun feature_voting_ui_PollArchiveViewModel(vm: PollArchiveViewModel): ViewModel
    @Binds @IntoMap @ClassKey(PollDetailsViewModel::class)
    abstract fun feature_voting_ui_PollDetailsViewModel(vm: PollDetailsViewModel): ViewModel
    @Binds @IntoMap @ClassKey(VotingViewModel::class)
    abstract fun feature_voting_ui_VotingViewModel(vm: VotingViewModel): ViewModel
    @Binds @IntoMap @ClassKey(CreatePollViewModel::class)
    abstract fun feature_voting_ui_CreatePollViewModel(vm: CreatePollViewModel): ViewModel
    /**
     * Method names join the package path with underscores, but Dagger never looks entries up by
     * name; only the annotations and the types decide the key and the value.
     */
    @Binds @IntoMap @ClassKey(FormalTreeViewModel::class)
    abstract fun feature_tree_formal_ui_FormalTreeViewModel(vm: FormalTreeViewModel): ViewModel
    @Binds @IntoMap @ClassKey(TermsGateViewModel::class)
    abstract fun feature_safety_ui_TermsGateViewModel(vm: TermsGateViewModel): ViewModel
    @Binds @IntoMap @ClassKey(ReportViewModel::class)
    abstract fun feature_safety_ui_ReportViewModel(vm: ReportViewModel): ViewModel
    @Binds @IntoMap @ClassKey(DeleteAccountViewModel::class)
    abstract fun feature_safety_ui_DeleteAccountViewModel(vm: DeleteAccountViewModel): ViewModel
    @Binds @IntoMap @ClassKey(AdminReportsViewModel::class)
    abstract fun feature_safety_ui_AdminReportsViewModel(vm: AdminReportsViewModel): ViewModel
    @Binds @IntoMap @ClassKey(AdminModerationViewModel::class)
    abstract fun feature_moderation_ui_AdminModerationViewModel(vm: AdminModerationViewModel): ViewModel
    @Binds @IntoMap @ClassKey(PeoplePresenceViewModel::class)
    abstract fun feature_people_PeoplePresenceViewModel(vm: PeoplePresenceViewModel): ViewModel
    @Binds @IntoMap @ClassKey(PeopleViewModel::class)
    abstract fun feature_people_PeopleViewModel(vm: PeopleViewModel): ViewModel
    @Binds @IntoMap @ClassKey(ContactsMatchViewModel::class)
    abstract fun feature_contacts_ui_ContactsMatchViewModel(vm: ContactsMatchViewModel): ViewModel
    /**
     * Classes from core and app packages are registered in the same map as feature screens. A
     * class that has no entry here is simply absent, so a Kotlin map lookup for it returns null
     * instead of failing at build time.
     */
    @Binds @IntoMap @ClassKey(UpdatePromptViewModel::class)
    abstract fun core_update_UpdatePromptViewModel(vm: UpdatePromptViewModel): ViewModel
    @Binds @IntoMap @ClassKey(ChatGamesViewModel::class)
    abstract fun feature_games_ChatGamesViewModel(vm: ChatGamesViewModel): ViewModel
    @Binds @IntoMap @ClassKey(SettingsViewModel::class)
    abstract fun feature_settings_ui_SettingsViewModel(vm: SettingsViewModel): ViewModel
    @Binds @IntoMap @ClassKey(CallDiagnosticsViewModel::class)
    abstract fun feature_settings_diagnostics_CallDiagnosticsViewModel(vm: CallDiagnosticsViewModel): ViewModel
    @Binds @IntoMap @ClassKey(AdminViewModel::class)
    abstract fun feature_admin_ui_AdminViewModel(vm: AdminViewModel): ViewModel
    @Binds @IntoMap @ClassKey(PrivacySettingsViewModel::class)
    abstract fun feature_profile_ui_PrivacySettingsViewModel(vm: PrivacySettingsViewModel): ViewModel
    @Binds @IntoMap @ClassKey(NotificationsSettingsViewModel::class)
    abstract fun feature_profile_ui_NotificationsSettingsViewModel(vm: NotificationsSettingsViewModel): ViewModel
    @Binds @IntoMap @ClassKey(SecurityViewModel::class)
    abstract fun feature_profile_ui_SecurityViewModel(vm: SecurityViewModel): ViewModel
    @Binds @IntoMap @ClassKey(QrLoginViewModel::class)
    abstract fun feature_auth_ui_QrLoginViewModel(vm: QrLoginViewModel): ViewModel
    @Binds @IntoMap @ClassKey(ChatListPresenceViewModel::class)
    abstract fun feature_chats_ui_list_ChatListPresenceViewModel(vm: ChatListPresenceViewModel): ViewModel
    @Binds @IntoMap @ClassKey(CallsLogViewModel::class)
    abstract fun feature_calls_log_CallsLogViewModel(vm: CallsLogViewModel): ViewModel
    @Binds @IntoMap @ClassKey(FloatingCallDevicesViewModel::class)
    abstract fun feature_calls_screen_FloatingCallDevicesViewModel(vm: FloatingCallDevicesViewModel): ViewModel
    @Binds @IntoMap @ClassKey(CallCaptureViewModel::class)
    abstract fun feature_calls_screen_CallCaptureViewModel(vm: CallCaptureViewModel): ViewModel
    @Binds @IntoMap @ClassKey(CallNoticesViewModel::class)
    abstract fun feature_calls_screen_CallNoticesViewModel(vm: CallNoticesViewModel): ViewModel
    @Binds @IntoMap @ClassKey(EventsArchiveViewModel::class)
    abstract fun feature_events_ui_EventsArchiveViewModel(vm: EventsArchiveViewModel): ViewModel
    @Binds @IntoMap @ClassKey(CreateEventViewModel::class)
    abstract fun feature_events_ui_CreateEventViewModel(vm: CreateEventViewModel): ViewModel
    @Binds @IntoMap @ClassKey(EventDetailsViewModel::class)
    abstract fun feature_events_ui_EventDetailsViewModel(vm: EventDetailsViewModel): ViewModel
    @Binds @IntoMap @ClassKey(EventsViewModel::class)
    abstract fun feature_events_ui_EventsViewModel(vm: EventsViewModel): ViewModel
    /**
     * Each key is the Class object itself, so a lookup must pass the exact runtime class. Passing
     * a superclass or an interface finds no entry, because map keys are compared by equality and
     * not by subtype.
     */
    @Binds @IntoMap @ClassKey(AuthViewModel::class)
    abstract fun feature_auth_ui_AuthViewModel(vm: AuthViewModel): ViewModel
    @Binds @IntoMap @ClassKey(FamilySettingsViewModel::class)
    abstract fun feature_tree_ui_FamilySettingsViewModel(vm: FamilySettingsViewModel): ViewModel
    @Binds @IntoMap @ClassKey(LivingTreeViewModel::class)
    abstract fun feature_tree_ui_LivingTreeViewModel(vm: LivingTreeViewModel): ViewModel
    @Binds @IntoMap @ClassKey(RelativesTreeViewModel::class)
    abstract fun feature_tree_ui_RelativesTreeViewModel(vm: RelativesTreeViewModel): ViewModel
    @Binds @IntoMap @ClassKey(FamilyDetailViewModel::class)
    abstract fun feature_families_ui_FamilyDetailViewModel(vm: FamilyDetailViewModel): ViewModel
    @Binds @IntoMap @ClassKey(CreateFamilyViewModel::class)
    abstract fun feature_families_ui_CreateFamilyViewModel(vm: CreateFamilyViewModel): ViewModel
    @Binds @IntoMap @ClassKey(FamiliesHubViewModel::class)
    abstract fun feature_families_ui_FamiliesHubViewModel(vm: FamiliesHubViewModel): ViewModel
    @Binds @IntoMap @ClassKey(FamilyModerationViewModel::class)
    abstract fun feature_families_ui_FamilyModerationViewModel(vm: FamilyModerationViewModel): ViewModel
    @Binds @IntoMap @ClassKey(FindFamilyViewModel::class)
    abstract fun feature_families_ui_FindFamilyViewModel(vm: FindFamilyViewModel): ViewModel
    /**
     * Because values are typed as ViewModel, a caller that needs the concrete type must cast the
     * looked-up value. That cast holds only while the key and the parameter type on each entry
     * stay the same class.
     */
    @Binds @IntoMap @ClassKey(CreatePostViewModel::class)
    abstract fun feature_feed_ui_CreatePostViewModel(vm: CreatePostViewModel): ViewModel
    @Binds @IntoMap @ClassKey(CommentsViewModel::class)
    abstract fun feature_feed_ui_CommentsViewModel(vm: CommentsViewModel): ViewModel
    @Binds @IntoMap @ClassKey(FeedViewModel::class)
    abstract fun feature_feed_ui_FeedViewModel(vm: FeedViewModel): ViewModel
    @Binds @IntoMap @ClassKey(MessageSearchViewModel::class)
    abstract fun feature_chats_ui_search_MessageSearchViewModel(vm: MessageSearchViewModel): ViewModel
    @Binds @IntoMap @ClassKey(StatusesViewModel::class)
    abstract fun feature_statuses_ui_StatusesViewModel(vm: StatusesViewModel): ViewModel
    @Binds @IntoMap @ClassKey(ThemesViewModel::class)
    abstract fun feature_themes_ui_ThemesViewModel(vm: ThemesViewModel): ViewModel
    @Binds @IntoMap @ClassKey(BlockedUsersViewModel::class)
    abstract fun feature_chats_ui_blocked_BlockedUsersViewModel(vm: BlockedUsersViewModel): ViewModel
    @Binds @IntoMap @ClassKey(ArchivedChatsViewModel::class)
    abstract fun feature_chats_ui_list_ArchivedChatsViewModel(vm: ArchivedChatsViewModel): ViewModel
    @Binds @IntoMap @ClassKey(SubgroupsViewModel::class)
    abstract fun feature_chats_ui_subgroups_SubgroupsViewModel(vm: SubgroupsViewModel): ViewModel
    @Binds @IntoMap @ClassKey(EditProfileViewModel::class)
    abstract fun feature_profile_ui_EditProfileViewModel(vm: EditProfileViewModel): ViewModel
    @Binds @IntoMap @ClassKey(UserCardViewModel::class)
    abstract fun feature_profile_ui_UserCardViewModel(vm: UserCardViewModel): ViewModel
    @Binds @IntoMap @ClassKey(NewChatViewModel::class)
    abstract fun feature_chats_ui_newchat_NewChatViewModel(vm: NewChatViewModel): ViewModel
    @Binds @IntoMap @ClassKey(AdminChatViewModel::class)
    abstract fun feature_chats_ui_chat_AdminChatViewModel(vm: AdminChatViewModel): ViewModel
    @Binds @IntoMap @ClassKey(ProfileViewModel::class)
    abstract fun feature_profile_ui_ProfileViewModel(vm: ProfileViewModel): ViewModel
    @Binds @IntoMap @ClassKey(ContactAttachmentViewModel::class)
    abstract fun feature_chats_ui_media_attach_ContactAttachmentViewModel(vm: ContactAttachmentViewModel): ViewModel
    @Binds @IntoMap @ClassKey(GalleryServicesHolder::class)
    abstract fun feature_chats_ui_media_view_gallery_GalleryServicesHolder(vm: GalleryServicesHolder): ViewModel
    @Binds @IntoMap @ClassKey(ChatsListViewModel::class)
    abstract fun feature_chats_ui_list_ChatsListViewModel(vm: ChatsListViewModel): ViewModel
    @Binds @IntoMap @ClassKey(InviteViewModel::class)
    abstract fun feature_calls_screen_invite_InviteViewModel(vm: InviteViewModel): ViewModel
    @Binds @IntoMap @ClassKey(AnnouncementsViewModel::class)
    abstract fun feature_announcements_ui_AnnouncementsViewModel(vm: AnnouncementsViewModel): ViewModel
    @Binds @IntoMap @ClassKey(ChannelsViewModel::class)
    abstract fun feature_channels_ChannelsViewModel(vm: ChannelsViewModel): ViewModel
    @Binds @IntoMap @ClassKey(DesktopShellViewModel::class)
    abstract fun app_shell_DesktopShellViewModel(vm: DesktopShellViewModel): ViewModel
    @Binds @IntoMap @ClassKey(ContentShareViewModel::class)
    abstract fun app_shell_ContentShareViewModel(vm: ContentShareViewModel): ViewModel
    /**
     * The app-level root entry is registered like every feature entry. If it were removed, code
     * that looks up this class in the map would get null, with no compile-time error.
     */
    @Binds @IntoMap @ClassKey(RootViewModel::class)
    abstract fun app_RootViewModel(vm: RootViewModel): ViewModel
}
