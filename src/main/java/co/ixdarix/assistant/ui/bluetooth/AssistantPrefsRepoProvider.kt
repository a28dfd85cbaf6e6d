/*
 * Supplier function that returns the AssistantSharedPresImpl object on every call.
 */
package co.ixdarix.assistant.ui.bluetooth

import co.ixdarix.assistant.utils.AssistantSharedPresImpl

object AssistantPrefsRepoProvider : (() -> AssistantSharedPresImpl) {
  override fun invoke(): AssistantSharedPresImpl = AssistantSharedPresImpl
}
