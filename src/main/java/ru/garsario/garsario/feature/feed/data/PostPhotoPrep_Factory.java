/*
 * Hands out PostPhotoPrep objects, which need no inputs. One shared factory serves every caller,
 * while each get() still constructs a new PostPhotoPrep.
 */
package ru.garsario.garsario.feature.feed.data;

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
    "KotlinInternalInJava"
})
public final class PostPhotoPrep_Factory implements Factory<PostPhotoPrep> {
  @Override
  public PostPhotoPrep get() {
    return newInstance();
  }

  public static PostPhotoPrep_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PostPhotoPrep newInstance() {
    return new PostPhotoPrep();
  }

  // The JVM initializes this nested class on the first create() call, so the single factory is
  // built lazily and exactly once without explicit locking.
  private static final class InstanceHolder {
    static final PostPhotoPrep_Factory INSTANCE = new PostPhotoPrep_Factory();
  }
}
