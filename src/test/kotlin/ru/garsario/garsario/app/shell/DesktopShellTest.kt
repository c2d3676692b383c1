/*
 * Renders DesktopShell headlessly in an ImageComposeScene and drives it by semantics. The test
 * finds nodes by content description or text, taps their centres and renders frames to let state
 * settle. WindowOwner stands in for the desktop window as lifecycle, view-model store and
 * saved-state owner. The Dagger graph supplies the view model and the navigation queue that the
 * tests push routes into. Global Main, ShareInbox and share-request state are reset after each
 * test.
 */
package ru.garsario.garsario.app.shell

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Constraints
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.SAVED_STATE_REGISTRY_OWNER_KEY
import androidx.lifecycle.VIEW_MODEL_STORE_OWNER_KEY
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.enableSavedStateHandles
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.compose.LocalSavedStateRegistryOwner
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import ru.garsario.garsario.UnconfinedMain
import ru.garsario.garsario.app.di.DaggerAppGraph
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.app.nav.ChannelRoute
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.feature.shell.HomeTab

/** The window's owner of view models and saved state, as the desktop window hands it to its content. */
private class WindowOwner : ViewModelStoreOwner, SavedStateRegistryOwner, HasDefaultViewModelProviderFactory {
    /**
     * createUnsafe skips the lifecycle's main-thread checks, so the test thread may move the
     * state.
     */
    private val registry = LifecycleRegistry.createUnsafe(this)
    private val saved = SavedStateRegistryController.create(this)
    override val lifecycle: Lifecycle get() = registry
    override val savedStateRegistry: SavedStateRegistry get() = saved.savedStateRegistry
    override val viewModelStore = ViewModelStore()
    /**
     * The factory overrides nothing and so falls back on the interface's default creation.
     */
    override val defaultViewModelProviderFactory = object : ViewModelProvider.Factory {}
    /**
     * Both owner keys are set so that view models using SavedStateHandle can be created from these
     * extras.
     */
    override val defaultViewModelCreationExtras: CreationExtras
        get() = MutableCreationExtras().apply { set(SAVED_STATE_REGISTRY_OWNER_KEY, this@WindowOwner); set(VIEW_MODEL_STORE_OWNER_KEY, this@WindowOwner) }

    /**
     * Order matters. Attach and restore come first so the registry is usable.
     * enableSavedStateHandles runs while the lifecycle is still INITIALIZED, because it rejects
     * later states. RESUMED is set last so lifecycle-aware collectors run.
     */
    init {
        saved.performAttach()
        saved.performRestore(null)
        enableSavedStateHandles()
        registry.currentState = Lifecycle.State.RESUMED
    }
}

class DesktopShellTest {
    /**
     * One owner per test instance, and its store is cleared in close.
     */
    private val owner = WindowOwner()

    @BeforeTest fun main() = Dispatchers.setMain(UnconfinedMain)

    @AfterTest fun close() {
        owner.viewModelStore.clear()
        // What the cleared view models still ran on other threads resumes through Main: let it end
        // before Main is reset (resetting it while it is read fails the test).
        Thread.sleep(500)
        // ShareInbox is global, so anything left in it would leak into the next test.
        ShareInbox.cancel()
        ContentShareRequests.request.value = null
        Dispatchers.resetMain()
    }

    /**
     * A node matches if its content description contains the label, or if one of its texts equals
     * it exactly.
     */
    private fun ImageComposeScene.has(label: String): Boolean = semanticsOwners
        .flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }
        .any { n ->
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true ||
                n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true
        }

    /**
     * Presses and releases at the centre of the first node whose content description contains the
     * label. It throws if none matches.
     */
    private fun ImageComposeScene.tap(label: String) {
        val at = semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }
            .first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true }.boundsInRoot.center
        sendPointerEvent(PointerEventType.Press, at)
        sendPointerEvent(PointerEventType.Release, at)
        settle()
    }

    /**
     * Renders twenty frames 50 ms apart, from 0 to 950 ms of scene time, so animations and state
     * changes finish.
     */
    private fun ImageComposeScene.settle() = repeat(20) { render(it * 50_000_000L) }

    @Test
    fun `a start link opens in the pane, shared files go to the open chat, Settings from a chat and a narrow first rail tap only close it`() {
        // Xion.graph is set so code that reads the global graph gets this same graph.
        val graph = DaggerAppGraph.create().also { Xion.graph = it }
        val vm = graph.viewModels().getValue(DesktopShellViewModel::class.java).get() as DesktopShellViewModel
        // Main hands a start link to the queue before the window exists.
        graph.navRequests().open(ChannelRoute("ch1"))
        // At 1000 px wide the chat pane shows beside the list.
        val scene = ImageComposeScene(1000, 600) {
            CompositionLocalProvider(LocalViewModelStoreOwner provides owner, LocalLifecycleOwner provides owner, LocalSavedStateRegistryOwner provides owner) { DesktopShell(vm) }
        }
        scene.settle()
        assertTrue(scene.has("Назад"), "the channel opens in the pane")
        // The empty-pane placeholder must be gone once the channel opens.
        assertFalse(scene.has(EMPTY))

        graph.navRequests().open(ChatRoute("c1", "Анна", type = "direct"))
        scene.settle()
        // files handed to the program while a chat is open go to that chat's attach flow
        val photos = listOf("red", "blue").map { name ->
            File.createTempFile(name, ".png").also { it.deleteOnExit(); ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        }
        // Two real 8×8 PNGs are offered while chat c1 is open.
        ShareInbox.offer(photos)
        scene.settle()
        // no send dialog: the shell addressed them to the open chat, which took them
        assertEquals(null, ContentShareRequests.request.value)
        assertEquals(emptyList(), ShareInbox.incoming.value)
        // Nothing is left waiting for c1, so the open chat consumed the files.
        assertEquals(emptyList(), ShareInbox.takeFor("c1"))
        // The first Settings tap only closes the open chat and keeps the Chats tab. The second tap
        // switches tabs.
        scene.tap("Настройки")
        assertTrue(scene.has(EMPTY), "Settings from a chat only closes it")
        assertEquals(HomeTab.Chats, vm.current.value)
        scene.tap("Настройки")
        assertEquals(HomeTab.Settings, vm.current.value)

        // At 700 px wide the pane covers the list, and the rail behaves differently.
        scene.constraints = Constraints.fixed(700, 600)
        graph.navRequests().open(ChannelRoute("ch1"))
        scene.settle()
        assertTrue(scene.has("Назад"))
        // In the narrow layout the first rail tap closes the pane and keeps the Settings tab. The
        // second tap selects Feed.
        scene.tap("Лента")
        assertFalse(scene.has("Назад"), "the first tap in a narrow window closes the pane")
        assertEquals(HomeTab.Settings, vm.current.value)
        scene.tap("Лента")
        assertEquals(HomeTab.Feed, vm.current.value)
        scene.close()
    }

    @Test
    fun `a found message of the chat that is open reaches that chat`() {
        val graph = DaggerAppGraph.create().also { Xion.graph = it }
        val vm = graph.viewModels().getValue(DesktopShellViewModel::class.java).get() as DesktopShellViewModel
        val scene = ImageComposeScene(1000, 600) {
            CompositionLocalProvider(LocalViewModelStoreOwner provides owner, LocalLifecycleOwner provides owner, LocalSavedStateRegistryOwner provides owner) { DesktopShell(vm) }
        }
        graph.navRequests().open(ChatRoute("c1", "Анна", type = "direct"))
        scene.settle()
        // Opens the already-open chat again, now with a message to highlight, so the route reaches
        // that chat.
        graph.navRequests().open(ChatRoute("c1", "Анна", type = "direct", highlightMessageId = "m0"))
        // With no server the open chat looks for the message and says it can't be had.
        val deadline = System.currentTimeMillis() + 20_000
        // The lookup finishes on other threads, so the loop settles, sleeps and re-checks for up
        // to twenty seconds.
        while (!scene.has("Сообщение недоступно") && System.currentTimeMillis() < deadline) { scene.settle(); Thread.sleep(100) }
        assertTrue(scene.has("Сообщение недоступно"))
        scene.close()
    }

    private companion object {
        /**
         * The placeholder text the chat pane shows when no chat is open.
         */
        const val EMPTY = "Выберите чат слева, чтобы начать переписку."
    }
}
