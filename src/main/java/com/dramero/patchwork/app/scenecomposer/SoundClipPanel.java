/*
 * Edits one SoundClip: a file-name combo and a volume spinner write straight into the target and
 * report edits through fireTargetModified, while a Mute box and a Play/Stop button drive a private
 * AudioPlayer that previews the clip. The player tracks each preview under the clip's GUID, so the
 * button, the spinner and the Mute box all find the playing track by that ID. targetSet reloads
 * every control from the newly set target, detaching the combo listener meanwhile so that loading
 * a clip does not write its filename back or mark it modified. The preview volume is the base
 * volume, or zero while Mute is ticked.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.app.scenecomposer.model.IOFileType;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundClip;
import com.dramero.patchwork.app.scenecomposer.sound.AudioPlayer;
import com.dramero.patchwork.util.LabeledRowPanel;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SoundClipPanel extends ProjectComponentPanel<SoundClip>
{
	public SoundClipPanel ()
	{
		// The field initializer has already built the player before this body runs, so it can be
		// started here, once, for the panel's lifetime.
		audioPlayer.start ();
	}

	@Override
	protected JComponent getMainArea ()
	{
		filenameCombo = new FileNameComboBox (SoundClip.SOUND_FILE_EXTENSION);
		filenameComboListener = new ActionListener ()
		{
			@Override
			public void actionPerformed (ActionEvent e)
			{
				SoundClip target = getTarget ();
				if (target != null)
				{
					target.setInputFilename ((String)filenameCombo.getSelectedItem ());
					// The spinner is reloaded from the target after the filename is set, so it
					// shows whatever base volume the clip reports for the new file.
					volumeSpinner.setValue ((double)target.getBaseVolume ());
					fireTargetModified ();
				}
			}
		};

		// Default 0.5, range 0.0 to 1.0, step 0.1; the model holds Doubles, hence the Double cast
		// in the listener and the double cast when loading from the target.
		volumeSpinner = new JSpinner (new SpinnerNumberModel (0.5, 0.0, 1.0, 0.1));
		((JSpinner.DefaultEditor)volumeSpinner.getEditor ()).getTextField ().setColumns (4);
		volumeSpinner.addChangeListener (new ChangeListener ()
		{
			@Override
			public void stateChanged (ChangeEvent e)
			{
				SoundClip target = getTarget ();
				if (target != null)
				{
					float volume = ((Double)volumeSpinner.getValue ()).floatValue ();
					// Compared before setting so that reloading the spinner from the target (for
					// example 0.7f in, 0.7f back out) refreshes the preview volume without marking
					// the clip modified.
					boolean changed = volume != target.getBaseVolume ();
					target.setBaseVolume (volume);
					audioPlayer.setTrackVolume (target.getGUID (), getPreviewVolume (target));
					if (changed)
						fireTargetModified ();
				}
			}
		});

		List<LabeledRowPanel.LabeledRow> rows = new ArrayList<LabeledRowPanel.LabeledRow> ();
		rows.add (new LabeledRowPanel.LabeledRow ("Input Filename:", filenameCombo, true));
		rows.add (new LabeledRowPanel.LabeledRow ("Base Volume:", volumeSpinner, false));

		playButton = new JButton ();
		playButton.addActionListener (new ActionListener ()
		{
			@Override
			public void actionPerformed (ActionEvent e)
			{
				playOrStop ();
			}
		});

		muteCheckbox = new JCheckBox ("Mute");
		muteCheckbox.addActionListener (new ActionListener ()
		{
			@Override
			public void actionPerformed (ActionEvent e)
			{
				SoundClip target = getTarget ();
				if (target != null)
				{
					// Mute changes only the preview volume pushed to the player below; it does not
					// fire fireTargetModified.
					target.setMuted (muteCheckbox.isSelected ());
					audioPlayer.setTrackVolume (target.getGUID (), getPreviewVolume (target));
				}
			}
		});

		JPanel buttonPanel = new JPanel (new FlowLayout (FlowLayout.RIGHT));
		buttonPanel.add (muteCheckbox);
		buttonPanel.add (playButton);
		rows.add (new LabeledRowPanel.LabeledRow ("", buttonPanel, true));

		return new LabeledRowPanel (rows);
	}

	@Override
	protected void targetSet ()
	{
		super.targetSet();

		SoundClip target = getTarget ();
		playButton.setIcon (PLAY_ICON);
		// Detached so the setSelectedItem below cannot run the listener and write the filename
		// back; it is re-attached after the if, even when the target is null.
		filenameCombo.removeActionListener (filenameComboListener);
		if (target != null)
		{
			filenameCombo.setParentDir (target.getIODirectory (IOFileType.SOUND));
			filenameCombo.setSelectedItem (target.getInputFilename ());

			// The icon defaults to Play and switches to Stop only if the player still holds a
			// track for this clip, so returning to a clip whose preview is running shows Stop.
			if (audioPlayer.getTrackIDs ().contains (target.getGUID ()))
				playButton.setIcon (STOP_ICON);

			muteCheckbox.setSelected (target.isMuted ());
			volumeSpinner.setValue ((double)target.getBaseVolume ());
		}
		filenameCombo.addActionListener (filenameComboListener);
	}

	private void playOrStop ()
	{
		SoundClip target = getTarget ();
		if (target != null)
		{
			String id = target.getGUID ();
			// The track's presence in the player decides between stop and play, so the button
			// toggles without a separate flag.
			if (audioPlayer.getTrackIDs ().contains (id))
			{
				audioPlayer.stopTrack (id, 1000);
				playButton.setIcon (PLAY_ICON);
			}
			else
			{
				target.setFadeLevel (1);
				// Plays the clip's sound data in its own audio format under its GUID, at the
				// mute-aware preview volume.
				audioPlayer.playTrack (target.getGUID (), target.getSoundData (), target.getAudioFormat (), -1, getPreviewVolume (target), 1000);
				playButton.setIcon (STOP_ICON);
			}
		}
	}

	/** The preview plays through the panel's player, so the Mute box silences it there. */
	private float getPreviewVolume (SoundClip target)
	{
		return muteCheckbox.isSelected () ? 0 : target.getBaseVolume ();
	}

	private FileNameComboBox filenameCombo;
	private ActionListener filenameComboListener;
	private JSpinner volumeSpinner;
	private JButton playButton;
	private JCheckBox muteCheckbox;

	private final AudioPlayer audioPlayer = new AudioPlayer ();

	/**
	 * Shared by all instances; the sequence panel loads the same two images for its own button.
	 */
	public static final Icon PLAY_ICON = IconLoader.loadIcon ("openiconlibrary/media-playback-start-7.png");
	public static final Icon STOP_ICON = IconLoader.loadIcon ("openiconlibrary/media-playback-stop-7.png");
}
