/*
 * Puts an AudioPlayerControlPanel for the given player in a dialog titled "Audio Controls" with
 * the caller's modality; the overrides return no button list and ignore enabling updates and
 * button presses.
 */
package com.dramero.patchwork.app.scenecomposer.viewer;

import com.dramero.patchwork.app.scenecomposer.sound.LayeredAudioPlayer;
import com.dramero.patchwork.util.DialogBase;

import java.awt.Dialog;
import java.awt.Window;

public class AudioPlayerControlDialog extends DialogBase {

	public AudioPlayerControlDialog(Window owner, Dialog.ModalityType modalityType, LayeredAudioPlayer audioPlayer) {
		super(owner, "Audio Controls", modalityType, null);
		setMainComponent(new AudioPlayerControlPanel(audioPlayer));
	}

	@Override protected Iterable<?> getButtons() { return null; }
	@Override protected void updateControlEnabling() { }
	@Override protected void onButtonPress(Object key) { }
}
