/*
 * Supplies SectionProposals objects for dependency injection. get() pulls a ChatListRepository
 * from the stored provider and passes it to the constructor, so each call builds a new
 * SectionProposals.
 */
package ru.garsario.garsario.feature.events.common;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.chats.data.ChatListRepository;

/**
 * The scope and qualifier metadata are empty and no field holds a built object, so this class
 * never hands out the same SectionProposals twice.
 */
@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class SectionProposals_Factory implements Factory<SectionProposals> {
  private final Provider<ChatListRepository> chatsProvider;

  private SectionProposals_Factory(Provider<ChatListRepository> chatsProvider) {
    this.chatsProvider = chatsProvider;
  }

  @Override
  public SectionProposals get() {
    return newInstance(chatsProvider.get());
  }

  public static SectionProposals_Factory create(Provider<ChatListRepository> chatsProvider) {
    return new SectionProposals_Factory(chatsProvider);
  }

  public static SectionProposals newInstance(ChatListRepository chats) {
    return new SectionProposals(chats);
  }
}
