/*
 * Interface with four callbacks: sending a MessageModel, two input-panel notifications, and a
 * query for whether long click is enabled.
 */
package quarerio.model.sission;

import quarerio.model.MessageModel;

public interface ModuleProxy {
	boolean sendMessage(MessageModel message);

	void onInputPanelExpand();

	void shouldCollapseInputPanel();

	boolean isLongClickEnabled();
}
