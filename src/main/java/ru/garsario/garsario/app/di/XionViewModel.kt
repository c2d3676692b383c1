/*
 * Builds Compose ViewModels whose instances come from Xion.graph. Each entry point remembers an
 * initializer that finds a provider or assisted factory by Java class, makes a SavedStateHandle
 * from the creation extras and constructs the instance inside SavedStateHolder.with. That
 * initializer is then handed to the lifecycle viewModel() call as its only factory. The overloads
 * differ in which store owner they use and in whether the graph or a caller callback builds the
 * instance.
 */
package ru.garsario.garsario.app.di

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.defaultViewModelCreationExtras
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Владелец ViewModel уровня оболочки для [shellViewModel]; `null`, если не предоставлен.
 */
@PublishedApi
internal val LocalShellViewModelStoreOwner =
  staticCompositionLocalOf<ViewModelStoreOwner?> { null }

/**
 * Создаёт ViewModel [VM] через граф Xion; `SavedStateHandle` передаётся через [SavedStateHolder].
 * Инициализатор хранится в `remember`, чтобы не пересоздаваться на рекомпозиции.
 */
@Composable
internal inline fun <reified VM : ViewModel> xionViewModel(key: String? = null): VM {
  val initializer =
    remember {
      { cc: CreationExtras ->
        val axis = Xion.graph.viewModels()
        // Lookup is by the Java class of the reified type, so a ViewModel absent from the graph's
        // map fails here, at creation time, with this message.
        val provider = axis[VM::class.java]
          ?: error(
            VM::class.java.name +
              " нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`",
          )
        // createSavedStateHandle reads the owner entries from the extras, which is why
        // owner.defaultViewModelCreationExtras is passed to viewModel below.
        val savedStateHandle = cc.createSavedStateHandle()
        SavedStateHolder
          .with(savedStateHandle) {
            // The provider is called inside the block so construction happens while the handle is
            // held by SavedStateHolder.
            provider.get() as VM
          }
      }
    }
  val owner = LocalViewModelStoreOwner.current
    ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
  // viewModel returns the instance already stored in owner under key or the class default key, so
  // the initializer runs once per store entry, not on every call.
  return viewModel(
    VM::class,
    owner,
    key,
    InitializerViewModelFactoryBuilder()
      .apply { addInitializer(VM::class, initializer) }
      .build(),
    owner.defaultViewModelCreationExtras,
  )
}

/**
 * [xionViewModel] с владельцем из [LocalShellViewModelStoreOwner], если он задан,
 * иначе из [LocalViewModelStoreOwner].
 */
@Composable
internal inline fun <reified VM : ViewModel> shellViewModel(key: String? = null): VM {
  // A shell owner set higher in the tree wins, so composables under it share one instance
  // regardless of their nearer owner.
  val owner = LocalShellViewModelStoreOwner.current
    ?: LocalViewModelStoreOwner.current
    ?: error("нет хозяина моделей")
  val initializer =
    remember {
      { cc: CreationExtras ->
        val axis = Xion.graph.viewModels()
        val provider = axis[VM::class.java]
          ?: error(
            VM::class.java.name +
              " нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`",
          )
        val savedStateHandle = cc.createSavedStateHandle()
        SavedStateHolder.with(savedStateHandle) { provider.get() as VM }
      }
    }
  return viewModel(
    VM::class,
    owner,
    key,
    InitializerViewModelFactoryBuilder()
      .apply { addInitializer(VM::class, initializer) }
      .build(),
    owner.defaultViewModelCreationExtras,
  )
}

/** Перегрузка с assisted-фабрикой [F]: ViewModel создаёт [creationCallback] из фабрики графа. */
@Composable
internal inline fun <reified VM : ViewModel, reified F : Any> xionViewModel(
  key: String? = null,
  noinline creationCallback: (F) -> VM,
): VM {
  // Keyed on creationCallback: a new lambda instance rebuilds the initializer, but a ViewModel
  // already in the store is still returned as is.
  val initializer =
    remember(creationCallback) {
      { cc: CreationExtras ->
        val axis = Xion.graph.assistedFactories()
        val factory = axis[F::class.java]
          ?: error(
            "${F::class.java.name} нет в графе: фабрика должна быть " +
              "`@AssistedFactory`",
          )
        val savedStateHandle = cc.createSavedStateHandle()
        // The graph's assisted factory is given to the callback, which decides how to call it to
        // build the ViewModel.
        SavedStateHolder.with(savedStateHandle) { creationCallback(factory.get() as F) }
      }
    }
  val owner = LocalViewModelStoreOwner.current
    ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
  return viewModel(
    VM::class,
    owner,
    key,
    InitializerViewModelFactoryBuilder()
      .apply { addInitializer(VM::class, initializer) }
      .build(),
    owner.defaultViewModelCreationExtras,
  )
}
