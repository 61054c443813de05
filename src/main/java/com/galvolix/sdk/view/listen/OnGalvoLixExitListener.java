/*
 * Callback interface with two no-argument notifications: onCancelMatching and onExitGame.
 */
package com.galvolix.sdk.view.listen;

public interface OnGalvoLixExitListener {

	void onCancelMatching();

	void onExitGame();
}
