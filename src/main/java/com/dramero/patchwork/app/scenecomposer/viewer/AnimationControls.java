/*
 * Builds a Swing playback bar for one Animation: skip-to-start, play/pause and skip-to-end
 * buttons, a 0–100 slider, a seconds spinner, and a label showing the total duration and frame
 * rate. The slider, spinner, buttons and a drag or wheel sensor on the panel each write the
 * animation's elapsed fraction. The animation reports back through animationListener, which
 * refreshes the slider, the enabling and the label, then calls the protected hooks. The slider and
 * spinner listeners are detached while their values are set from code, so those writes do not feed
 * back into the animation.
 */
package com.dramero.patchwork.app.scenecomposer.viewer;

import com.dramero.patchwork.animation.Animation;
import com.dramero.patchwork.animation.AnimationListener;
import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.util.Filter;
import com.dramero.patchwork.util.GeometricAxis;
import com.dramero.patchwork.util.MathUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AnimationControls extends JPanel {

	private final JButton playPauseButton;
	private final JButton toStartButton;
	private final JButton toEndButton;
	private final JSlider animationSlider;
	private final JSpinner timeSpinner;
	private final JLabel timeLabel;
	
	private final UnitlessDragSensor animationSensor;
	
	public AnimationControls() {
		super(new BorderLayout(5, 5));

		Filter<MouseEvent> eventFilter = new Filter<MouseEvent>() {
			@Override
			public boolean accept(MouseEvent event) {
				// The mask test accepts Shift plus the right button only when Ctrl is up, so
				// Shift+right+Ctrl fails; other modifiers such as Alt are outside the mask and
				// ignored.
				int onmask = MouseEvent.SHIFT_DOWN_MASK | MouseEvent.BUTTON3_DOWN_MASK;
				int offmask = MouseEvent.CTRL_DOWN_MASK;
				return (event.getModifiersEx() & (onmask | offmask)) == onmask;
			}
		};
		// This drag callback, the buttons and the slider use targetAnimation without a null check,
		// so they depend on updateEnabling keeping them disabled while no animation is set.
		animationSensor = new UnitlessDragSensor(this, eventFilter) {
			@Override
			protected void update(float localDeltaX, float localDeltaY, float cumulativeDeltaX, float cumulativeDeltaY) {
				targetAnimation.setElapsedFraction(MathUtils.clamp(
						targetAnimation.getElapsedFraction() + localDeltaY, 0.0f, 1.0f));
			}
		};
		// With X scaled by zero only vertical motion moves the fraction, and the negative scales
		// invert the Y direction for both drag and wheel.
		animationSensor.setInputScaleY(-0.01f);
		animationSensor.setInputScaleX(0.0f);
		animationSensor.setMouseWheelAxis(GeometricAxis.Y);
		animationSensor.setMouseWheelScale(-0.02f);

		toStartButton = makeControlButton(TO_START_ICON);
		toStartButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				targetAnimation.setElapsedFraction(0.0f);
			}
		});

		toEndButton = makeControlButton(TO_END_ICON);
		toEndButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				targetAnimation.setElapsedFraction(1.0f);
			}
		});

		playPauseButton = makeControlButton(PLAY_ICON);
		playPauseButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (targetAnimation.isRunning()) targetAnimation.stop();
				else targetAnimation.start();
			}
		});

		// Slider units are hundredths of the elapsed fraction, so scrubbing by slider has 1%
		// resolution.
		animationSlider = new JSlider(0, 100, 0);
		animationSlider.addChangeListener(sliderListener);
		
		// The spinner holds elapsed time in seconds, not a fraction; spinnerListener converts it
		// using the animation's duration.
		timeSpinner = new JSpinner(new SpinnerNumberModel(0.0, 0.0, 1000.0, 0.05));
		((JSpinner.DefaultEditor)timeSpinner.getEditor()).getTextField().setColumns(4);
		
		timeLabel = new JLabel();
		Font labelFont = timeLabel.getFont();
		Font infoFont = new Font(labelFont.getName(), Font.PLAIN, labelFont.getSize());
		timeLabel.setFont(infoFont);
		
		JPanel buttonPanel = new JPanel(new GridLayout(1, 3));
		buttonPanel.add(toStartButton);
		buttonPanel.add(playPauseButton);
		buttonPanel.add(toEndButton);
		add(buttonPanel, BorderLayout.WEST);
		add(animationSlider, BorderLayout.CENTER);

		JPanel timePanel = new JPanel(new FlowLayout());
		timePanel.add(timeSpinner, BorderLayout.CENTER);
		timePanel.add(timeLabel, BorderLayout.EAST);
		add(timePanel, BorderLayout.EAST);
		
		setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		// With no animation, the label reads "/ 00.0s 00.0 fps" because fps starts at -1 and is
		// clamped to 0.
		updateEnabling();
		updateTimeLabel();
	}

	private Animation targetAnimation;
	/**
	 * Moves animationListener from the old animation to the new one; passing null clears the
	 * controls and leaves them disabled.
	 */
	public void setAnimation(Animation animation, boolean fromBeginning) {
		if (targetAnimation != null) targetAnimation.removeListener(animationListener);
		targetAnimation = animation;
		if (targetAnimation != null) {
			targetAnimation.addListener(animationListener);
			if (fromBeginning) targetAnimation.setElapsedFraction(0.0f);
		}
		animationSensor.reset();
		updateSlider();
		updateEnabling();
		updateTimeLabel();
	}
	
	/**
	 * Does nothing when there is no animation or it is already running.
	 */
	public void startAnimation(boolean fromBeginning) {
		if (targetAnimation != null && !targetAnimation.isRunning()) {
			if (fromBeginning) targetAnimation.setElapsedFraction(0.0f);
			targetAnimation.start();
		}
	}

	/**
	 * Hooks called after the controls have refreshed themselves; they are empty here for
	 * subclasses to override.
	 */
	protected void elapsedFractionChanged(Animation source, float elapsedFraction) { }
	protected void animationStopped(Animation source) { }
	protected void animationStarted(Animation source) { }

	private void updateEnabling() {
		playPauseButton.setEnabled(targetAnimation != null);
		playPauseButton.setIcon(targetAnimation != null && targetAnimation.isRunning() ? PAUSE_ICON : PLAY_ICON);
		timeLabel.setEnabled(targetAnimation != null);
		boolean staticControlsEnabled = targetAnimation != null && !targetAnimation.isRunning();
		// Skip buttons are greyed out where they would have no effect, e.g. a stopped animation at
		// fraction 1.0 enables only to-start.
		toStartButton.setEnabled(staticControlsEnabled && targetAnimation.getElapsedFraction() != 0.0f);
		toEndButton.setEnabled(staticControlsEnabled && targetAnimation.getElapsedFraction() != 1.0f);
		animationSlider.setEnabled(staticControlsEnabled);
		animationSensor.setEnabled(staticControlsEnabled);
	}

	private void updateSlider() {
		// While the slider itself is driving the animation, the echoed fraction change must not
		// rewrite the slider value under the user's drag.
		if (sliderIsChanging) return;
		animationSlider.removeChangeListener(sliderListener);
		if (targetAnimation != null) {
			// The cast truncates, e.g. a fraction of 0.567 sets the slider to 56.
			animationSlider.setValue((int)MathUtils.clamp(targetAnimation.getElapsedFraction() * 100.0f, 0.0f, 100.0f));
		}
		animationSlider.addChangeListener(sliderListener);
	}
	
	/**
	 * For example, a 2500 ms animation at fraction 0.4 sets the spinner to 1.0 and shows "/
	 * 02.5s"; fps is clamped into 0–99 for display.
	 */
	private void updateTimeLabel() {
		float elapsedSeconds = 0.0f;
		float totalSeconds = 0.0f;
		if (targetAnimation != null) {
			totalSeconds = targetAnimation.getDurationInMillis() / 1000.0f;
			elapsedSeconds = totalSeconds * targetAnimation.getElapsedFraction();
		}
		
		// Detaching keeps this setValue from firing spinnerListener and writing the value back
		// into the animation.
		timeSpinner.removeChangeListener(spinnerListener);
		timeSpinner.setValue((double)elapsedSeconds);
		timeSpinner.addChangeListener(spinnerListener);

		timeLabel.setText(String.format("/ %ss %s fps", SECONDS_FORMAT.format(totalSeconds), FPS_FORMAT.format(MathUtils.clamp(fps, 0.0f, 99.0f))));
	}
	
	private JButton makeControlButton(Icon icon) {
		JButton result = new JButton(null, icon);
		result.setPreferredSize(new Dimension(40, 30));
		return result;
	}
	
	private final ChangeListener sliderListener = new ChangeListener() {
		@Override
		public void stateChanged(ChangeEvent e) {
			sliderIsChanging = true;
			targetAnimation.setElapsedFraction(animationSlider.getValue() / 100.0f);
			sliderIsChanging = false;
		}
	};
	private boolean sliderIsChanging = false;

	private final ChangeListener spinnerListener = new ChangeListener() {
		@Override
		public void stateChanged(ChangeEvent e) {
			if (targetAnimation == null) return;
			Double elapsedSeconds = (Double)timeSpinner.getValue();
			double elapsedMillis = elapsedSeconds * 1000.0;
			// The seconds are divided by the duration, e.g. 1.0 s on a 2500 ms animation gives a
			// fraction of 0.4.
			targetAnimation.setElapsedFraction((float)(elapsedMillis / targetAnimation.getDurationInMillis()));
		}
	};
	
	private final AnimationListener animationListener = new AnimationListener() {
		@Override
		public void elapsedFractionChanged(Animation source, float elapsedFraction) {
			long thisFrameTime = System.currentTimeMillis();
			// The rate comes from the gap between consecutive callbacks, e.g. 40 ms gives 25 fps;
			// a zero gap gives float infinity, shown as 99.
			fps = lastFrameTime < 0 ? -1.0f : 1000.0f / (thisFrameTime - lastFrameTime);
			lastFrameTime = thisFrameTime;
			updateSlider();
			updateEnabling();
			updateTimeLabel();
			AnimationControls.this.elapsedFractionChanged(source, elapsedFraction);
		}

		@Override
		public void animationStopped(Animation source) {
			// Resetting stops the first frame of the next run from measuring the paused interval.
			lastFrameTime = -1;
			fps = -1.0f;
			updateEnabling();
			updateTimeLabel();
			AnimationControls.this.animationStopped(source);
		}

		@Override
		public void animationStarted(Animation source) {
			updateEnabling();
			updateTimeLabel();
			AnimationControls.this.animationStarted(source);
		}
	};

	private long lastFrameTime = -1L;
	private float fps = -1.0f;

	private static final Icon TO_START_ICON = IconLoader.loadIcon("openiconlibrary/media-skip-backward-7.png");
	private static final Icon TO_END_ICON = IconLoader.loadIcon("openiconlibrary/media-skip-forward-7.png");
	private static final Icon PLAY_ICON = IconLoader.loadIcon("openiconlibrary/media-playback-start-7.png");
	private static final Icon PAUSE_ICON = IconLoader.loadIcon("openiconlibrary/media-playback-pause-7.png");

	/**
	 * At least two integer digits and one decimal, e.g. 2.5 prints as "02.5".
	 */
	private static final DecimalFormat SECONDS_FORMAT = new DecimalFormat("00.0");
	private static final DecimalFormat FPS_FORMAT = new DecimalFormat("00.0");
}
