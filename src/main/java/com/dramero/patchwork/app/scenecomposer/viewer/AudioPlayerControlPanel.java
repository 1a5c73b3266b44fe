/*
 * Shows three labeled sliders, each pushing its value as a volume to one or more layers of a
 * LayeredAudioPlayer; the music slider drives both score layers together.
 */
package com.dramero.patchwork.app.scenecomposer.viewer;

import com.dramero.patchwork.app.scenecomposer.sound.LayeredAudioPlayer;
import com.dramero.patchwork.util.LabeledRowPanel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AudioPlayerControlPanel extends LabeledRowPanel {

	private final LayeredAudioPlayer audioPlayer;
	
	public AudioPlayerControlPanel(LayeredAudioPlayer audioPlayer) {
		this.audioPlayer = audioPlayer;
		List<LabeledRow> rows = new ArrayList<LabeledRow>();
		rows.add(new LabeledRow("Music Volume", makeVolumeSlider("Score Foreground", "Score Background")));
		rows.add(new LabeledRow("SFX Volume", makeVolumeSlider("SFX")));
		rows.add(new LabeledRow("Ambience Volume", makeVolumeSlider("Ambient")));
		setRows(rows);
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	}
	
	private JSlider makeVolumeSlider(final String... layerIDs) {
		final JSlider result = new JSlider();
		result.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int value = result.getValue();
				// A default JSlider spans 0–100 starting at 50, so the midpoint maps to volume 1.0
				// and the top to 2.0, e.g. 25 gives 0.5. The listener runs only on change, so
				// layer volumes are not set until the slider moves.
				float volume = value / 50.0f;
				for (String layerID : layerIDs) {
					audioPlayer.setLayerVolume(layerID, volume);
				}
			}
		});
		return result;
	}
}
