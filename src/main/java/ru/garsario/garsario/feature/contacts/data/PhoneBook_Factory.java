/*
 * Produces PhoneBook objects, which need no dependencies, through one shared factory. create()
 * returns the lazily initialised holder instance, and each get() constructs a fresh PhoneBook.
 */
package ru.garsario.garsario.feature.contacts.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class PhoneBook_Factory implements Factory<PhoneBook> {
  @Override
  public PhoneBook get() {
    return newInstance();
  }

  public static PhoneBook_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PhoneBook newInstance() {
    return new PhoneBook();
  }

  // The JVM initialises this nested class on its first access from create(), once and
  // thread-safely.
  private static final class InstanceHolder {
    static final PhoneBook_Factory INSTANCE = new PhoneBook_Factory();
  }
}
