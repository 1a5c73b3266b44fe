/*
 * Edits one LocationTransition through a Swing form: getMainArea builds the widgets once, and
 * targetSet loads the current target's values into them. Each widget's callback writes its value
 * straight back into the target and then calls fireTargetModified. The style combo, duration
 * spinner and the four region spinners keep their listeners in fields. These listeners are
 * detached while values are loaded, so loading a target never writes back into it. updateEnabling
 * ties which region spinners are editable to the target's hotspot style.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.scenecomposer.model.Card;
import com.dramero.patchwork.app.scenecomposer.model.IOFileType;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.Scene;
import com.dramero.patchwork.app.scenecomposer.model.SceneLayer;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocation;
import com.dramero.patchwork.app.scenecomposer.model.behavior.LocationTransition;
import com.dramero.patchwork.app.scenecomposer.model.behavior.SceneLayerState;
import com.dramero.patchwork.util.LabeledRowPanel;
import com.dramero.patchwork.util.LabeledRowPanel.LabeledRow;
import com.dramero.patchwork.util.Rectangle4d;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JSpinner.DefaultEditor;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LocationTransitionPanel extends ProjectComponentPanel<LocationTransition> {
	/**
	 * Offers every SceneLayerState found under the target's Card; the selection here becomes the
	 * target's attached states.
	 */
	private ProjectComponentList<SceneLayerState> stateList;
	
	private JComboBox styleCombo;
	/**
	 * Kept in a field so targetSet can detach it while it selects the target's style.
	 */
	private ActionListener styleComboListener;
	private JSpinner durationSpinner;
	private ChangeListener durationSpinnerListener;
	
	private JSpinner xSpinner;
	private JSpinner ySpinner;
	private JSpinner wSpinner;
	private JSpinner hSpinner;
	/**
	 * One listener shared by all four region spinners; each change rebuilds the whole region from
	 * all four.
	 */
	private ChangeListener regionSpinnerListener;
	
	private TreeChooserButton destinationButton;
	private TreeChooserButton animStartLocationButton;
	private TreeChooserButton animEndLocationButton;
	
	private ImportKeyframesPanel importKeyframesPanel;
	
	@Override protected JComponent getMainArea() {
		stateList = new ProjectComponentList<SceneLayerState>("Attach to States", SceneLayerState.class, 3, false) {
			@Override protected void selectionChanged(List<SceneLayerState> selected) {
				LocationTransition target = getTarget();
				if (target != null) {
					// Clearing before re-adding makes the attached states match the selection
					// exactly, so states the user deselects are dropped.
					target.clearAttachedStates();
					for (SceneLayerState state : selected)
						target.addAttachedState(state);
					fireTargetModified();
				}
			}
		};
		
		styleCombo = new JComboBox(LocationTransition.HotspotStyle.values());
		styleComboListener = new ActionListener() { @Override public void actionPerformed(ActionEvent e) { onStyleChange(); } };
		// Starts at 800 and allows 0 to 10000 in steps of 100; targetSet overwrites this with the
		// target's duration.
		durationSpinner = new JSpinner(new SpinnerNumberModel(800, 0, 10000, 100));
		durationSpinnerListener = new ChangeListener() {
			@Override public void stateChanged(ChangeEvent e) {
				getTarget().setTransitionDuration((Integer) durationSpinner.getValue());
				fireTargetModified();
			}
		};
		
		// Must be assigned before the makeMarginSpinner calls below, because each spinner attaches
		// this listener when it is created.
		regionSpinnerListener = new ChangeListener() { @Override public void stateChanged(ChangeEvent e) { onRegionChange(); } };
		
		xSpinner = makeMarginSpinner();
		ySpinner = makeMarginSpinner();
		wSpinner = makeMarginSpinner();
		hSpinner = makeMarginSpinner();
		
		// Each chooser writes the picked component into the target; the SceneLocation cast relies
		// on setEnabledType(SceneLocation.class) set on each button.
		destinationButton = new TreeChooserButton() {
			@Override protected void selectionChanged(ProjectComponent selection) {
				getTarget().setDestLocation((SceneLocation) selection);
				fireTargetModified();
			}
		};
		destinationButton.setEnabledType(SceneLocation.class);
		animStartLocationButton = new TreeChooserButton() {
			@Override protected void selectionChanged(ProjectComponent selection) {
				getTarget().setAnimStartLocation((SceneLocation) selection);
				fireTargetModified();
			}
		};
		animStartLocationButton.setEnabledType(SceneLocation.class);
		animEndLocationButton = new TreeChooserButton() {
			@Override protected void selectionChanged(ProjectComponent selection) {
				getTarget().setAnimEndLocation((SceneLocation) selection);
				fireTargetModified();
			}
		};
		animEndLocationButton.setEnabledType(SceneLocation.class);
		
		// With no target, the getters fall back to frame 0, null or an empty list, and the change
		// callbacks do nothing.
		importKeyframesPanel = new ImportKeyframesPanel() {
			
			@Override protected int getStartFrame() {
				LocationTransition target = getTarget();
				return target == null ? 0 : target.getAnimationStartFrame();
			}
			@Override protected File getColladaParentDir() {
				LocationTransition target = getTarget();
				return target == null ? null : target.getIODirectory(IOFileType.COLLADA);
			}

			@Override protected String getFilename() {
				LocationTransition target = getTarget();
				return target == null ? null : target.getInputFilename();
			}
			
			@Override protected String getAnimationNodeName() {
				LocationTransition target = getTarget();
				return target == null ? null : target.getAnimationNodeName();
			}
			@Override protected List<String> getAnimationNodeNames() {
				LocationTransition target = getTarget();
				return target == null ? new ArrayList<String>() : target.getAnimatedNodeNames();
			}
			@Override protected void filenameChanged(String filename) {
				LocationTransition target = getTarget();
				if (target != null) {
					target.setInputFilename(filename);
					fireTargetModified();
				}
			}
			@Override protected void animationNodeNameChanged(String name) {
				LocationTransition target = getTarget();
				if (target != null) {
					target.setAnimationNodeName(name);
					fireTargetModified();
				}
			}
			@Override protected void startFrameChanged(int frame) {
				LocationTransition target = getTarget();
				if (target != null) {
					target.setAnimationStartFrame(frame);
					fireTargetModified();
				}
			}
		};
		
		List<LabeledRow> hotspotRows = new ArrayList<LabeledRow>();
		hotspotRows.add(new LabeledRow("Style:", styleCombo, true));
		
		JPanel xyPanel = new JPanel(new GridLayout(1, 2, 5, 5));
		xyPanel.add(xSpinner);
		xyPanel.add(ySpinner);
		hotspotRows.add(new LabeledRow("Position (x,y):", xyPanel, true));
		
		JPanel whPanel = new JPanel(new GridLayout(1, 2, 5, 5));
		whPanel.add(wSpinner);
		whPanel.add(hSpinner);
		hotspotRows.add(new LabeledRow("Size (w,h):", whPanel, true));
		
		List<LabeledRow> rows = new ArrayList<LabeledRow>();
		rows.add(new LabeledRow("Destination:", destinationButton, true));
		rows.add(new LabeledRow("Animation Start Location:", animStartLocationButton, true));
		rows.add(new LabeledRow("Animation End Location:", animEndLocationButton, true));
		rows.add(new LabeledRow("Duration:", durationSpinner, true));
		
		// Left column holds the Transition and Hotspot groups; right column holds keyframe import
		// above the state list.
		JPanel leftPanel = new JPanel();
		leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));
		leftPanel.add(new LabeledRowPanel("Transition", rows));
		leftPanel.add(new LabeledRowPanel("Hotspot", hotspotRows));
		
		JPanel rightPanel = new JPanel();
		rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));
		rightPanel.add(importKeyframesPanel);
		rightPanel.add(stateList);
		
		JPanel result = new JPanel();
		result.setLayout(new BoxLayout(result, BoxLayout.X_AXIS));
		result.add(leftPanel);
		result.add(rightPanel);
		return result;
	}

	@Override protected void targetSet() {
		super.targetSet();
		
		LocationTransition target = getTarget();
		// Cleared first, so a null target or one with no Card ancestor leaves the list empty
		// instead of showing the previous target's states.
		stateList.clear();
		// Detached so that setSelectedItem and setValue below do not fire callbacks that would
		// write back into the target and mark it modified.
		styleCombo.removeActionListener(styleComboListener);
		durationSpinner.removeChangeListener(durationSpinnerListener);
		if (target != null) {
			// Each chooser browses from the first element of the target's path and expands the
			// target's enclosing Scene.
			destinationButton.setChoiceRoot(target.getPath().get(0));
			destinationButton.setExpandRoot(target.getAncestorByType(Scene.class));
			destinationButton.setSelected(target.getDestLocation());
			animStartLocationButton.setChoiceRoot(target.getPath().get(0));
			animStartLocationButton.setExpandRoot(target.getAncestorByType(Scene.class));
			animStartLocationButton.setSelected(target.getAnimStartLocation());
			animEndLocationButton.setChoiceRoot(target.getPath().get(0));
			animEndLocationButton.setExpandRoot(target.getAncestorByType(Scene.class));
			animEndLocationButton.setSelected(target.getAnimEndLocation());
			styleCombo.setSelectedItem(target.getHotspotStyle());
			durationSpinner.setValue(target.getTransitionDuration());
			// Gathers the states of every layer in every scene of the card, so a transition can
			// attach to states outside its own scene.
			List<SceneLayerState> states = new ArrayList<SceneLayerState>();
			Card card = target.getAncestorByType(Card.class);
			if (card != null) {
				for (Scene s : card.getScenes())
					for (SceneLayer l : s.getSceneLayers())
						states.addAll(l.getStates());
				stateList.setContents(states, target.getAttachedStates());
			}
		}
		// Reattached after loading, and also when the target is null, so later user edits reach
		// the new target.
		styleCombo.addActionListener(styleComboListener);
		durationSpinner.addChangeListener(durationSpinnerListener);
		importKeyframesPanel.update();
		// updateRegion detaches the region listener on its own. updateEnabling runs last, so with
		// a null target all four region spinners end up disabled.
		updateRegion();
		
		updateEnabling();
	}
	
	private JSpinner makeMarginSpinner() {
		// Region values are limited to 0.0 to 1.0 in steps of 0.05; the text field is sized to 4
		// columns.
		JSpinner result = new JSpinner(new SpinnerNumberModel(0.0, 0.0, 1.0, 0.05));
		((DefaultEditor) result.getEditor()).getTextField().setColumns(4);
		result.addChangeListener(regionSpinnerListener);
		return result;
	}
	
	private void updateRegion() {
		LocationTransition target = getTarget();
		// With no target the spinners show a zero rectangle.
		Rectangle4d region = new Rectangle4d(0.0, 0.0, 0.0, 0.0);
		if (target != null)
			region = target.getHotspotRegion();
		
		setSpinner(xSpinner, region.getX());
		setSpinner(ySpinner, region.getY());
		setSpinner(wSpinner, region.getWidth());
		setSpinner(hSpinner, region.getHeight());
	}
	
	private void setSpinner(JSpinner spinner, double value) {
		// Without detaching, setting x would trigger onRegionChange and store a region built from
		// the new x and the old y, w and h.
		spinner.removeChangeListener(regionSpinnerListener);
		spinner.setValue(value);
		spinner.addChangeListener(regionSpinnerListener);
	}
	
	private void onStyleChange() {
		LocationTransition target = getTarget();
		if (target != null) {
			target.setHotspotStyle((LocationTransition.HotspotStyle) styleCombo.getSelectedItem());
			// The region is re-read after the style is stored, so the spinners show whatever
			// region the target now reports for the new style.
			updateEnabling();
			updateRegion();
			fireTargetModified();
		}
	}
	
	private void onRegionChange() {
		LocationTransition target = getTarget();
		if (target != null) {
			// The spinner models are double-based, so each value is a Double.
			Rectangle4d newRegion = new Rectangle4d(
					(Double) xSpinner.getValue(),
					(Double) ySpinner.getValue(),
					(Double) wSpinner.getValue(),
					(Double) hSpinner.getValue());
			target.setHotspotRegion(newRegion);
			fireTargetModified();
		}
	}
	
	private void updateEnabling() {
		LocationTransition target = getTarget();
		// NONE disables all four spinners. REGION enables all four. Any other style enables only x
		// and y, so only a position is editable.
		boolean nonEmpty = target != null && target.getHotspotStyle() != LocationTransition.HotspotStyle.NONE;
		boolean isRegion = target != null && target.getHotspotStyle() == LocationTransition.HotspotStyle.REGION;
		xSpinner.setEnabled(nonEmpty);
		ySpinner.setEnabled(nonEmpty);
		wSpinner.setEnabled(isRegion);
		hSpinner.setEnabled(isRegion);
	}
}
