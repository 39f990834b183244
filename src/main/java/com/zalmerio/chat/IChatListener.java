/*
 * Receives events from the chat connection; implementations run on the reader thread, so any view
 * change has to be moved to the main thread.
 */
package com.zalmerio.chat;

/**
 * Callbacks of the chat connection; called on the connection's reader thread.
 */
public interface IChatListener {
	void onKickOut();

	void onDisconnect();

	void onFriendOnline(String userCode);

	void onFriendOffline(String userCode);

	void onReloginFinish();

	void onCustomizeHandler(String sourceUserID, int informationType, byte[] detail);
}
