/*
 * Adapts a toggle function and one choice into a Boolean callback.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

internal class ChoiceToggleCallback(
    private val toggle: (AttachmentChoice) -> Unit,
    private val choice: AttachmentChoice,
) : (Boolean) -> Unit {
    /**
     * Each call passes the bound choice to toggle, whatever flag it receives.
     */
    override fun invoke(selected: Boolean) {
        toggle(choice)
    }
}
