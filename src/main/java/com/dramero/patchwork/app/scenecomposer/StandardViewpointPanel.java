/*
 * Edits a standard viewpoint: two combos link it to a camera ID and a frame mesh ID drawn from the
 * enclosing Scene, and the panels below show the camera's location, scale, offset and viewport.
 * Choosing a camera rebuilds the frame-mesh list, and either choice reloads location, offset and
 * viewport from the target; Update reloads the scene graph and runs targetSet again. Each
 * combo-update method detaches its listener while it replaces the model, so a rebuild is not taken
 * as a user choice. Location and viewport editing is enabled only while the camera or the frame
 * mesh is unset, and scale is only ever displayed.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.scenecomposer.model.Scene;
import com.dramero.patchwork.app.scenecomposer.model.viewpoint.StandardViewpoint;
import com.dramero.patchwork.util.LabeledRowPanel;
import com.dramero.patchwork.util.LabeledRowPanel.LabeledRow;
import com.dramero.patchwork.util.Rectangle4d;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.vecmath.Vector3d;

@SuppressWarnings("serial")
public class StandardViewpointPanel extends ProjectComponentPanel<StandardViewpoint>
{
	private JComboBox cameraIDCombo;
	private ActionListener cameraIDComboListener;
	private JComboBox frameMeshIDCombo;
	private ActionListener frameMeshIDComboListener;
	private Tuple3dPanel camLocationPanel;
	private JSpinner scaleSpinner;
	private Tuple3dPanel camOffsetPanel;
	private MarginsPanel viewportMarginsPanel;

	@Override
	protected JComponent getMainArea()
	{
		cameraIDCombo = new JComboBox();
		cameraIDComboListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				StandardViewpoint target = getTarget();
				if(target != null)
				{
					// The camera ID is stored before the frame-mesh combo is rebuilt, because
					// updateFrameMeshIDCombo reads it from the target.
					target.setCameraID((String)cameraIDCombo.getSelectedItem());
					updateFrameMeshIDCombo();
					updateViewportPanels();
					fireTargetModified();
				}
			}
		};

		frameMeshIDCombo = new JComboBox();
		frameMeshIDComboListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				StandardViewpoint target = getTarget();
				if(target != null)
				{
					target.setFrameMeshID((String)frameMeshIDCombo.getSelectedItem());
					updateViewportPanels();
					fireTargetModified();
				}
			}
		};

		JButton updateButton = new JButton("Update");
		updateButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				StandardViewpoint target = getTarget();
				if(target != null)
				{
					// Reloads the enclosing Scene's graph, lets the target pull its values from
					// it, then refills every control through targetSet.
					target.getAncestorByType(Scene.class).reloadSceneGraph();
					target.updateFromSceneGraph();
					targetSet();
					fireTargetModified();
				}
			}
		});

		camLocationPanel = new Tuple3dPanel()
		{
			@Override
			protected void valueChanged()
			{
				StandardViewpoint target = getTarget();
				if(target != null)
				{
					Vector3d translation = camLocationPanel.getValue(new Vector3d());
					target.setCameraLocation(translation);
					fireTargetModified();
				}
			}
		};
		// Starts disabled; updateViewportPanels enables it when the camera or frame mesh is unset.
		camLocationPanel.setEnabled(false);

		// Scale is disabled here and never enabled again in this class, so it only displays the
		// camera's global scale.
		scaleSpinner = makeSpinner();
		scaleSpinner.setEnabled(false);

		camOffsetPanel = new Tuple3dPanel()
		{
			@Override
			protected void valueChanged()
			{
				StandardViewpoint target = getTarget();
				if(target != null)
				{
					Vector3d translation = camOffsetPanel.getValue(new Vector3d());
					target.setCameraOffset(translation);
					fireTargetModified();
				}
			}
		};

		// Converts the proportional region from the margins panel into Blender viewport
		// coordinates with BLENDER_VIEWPORT.fromProportional; updateViewportPanels applies
		// toProportional on the way back.
		viewportMarginsPanel = new MarginsPanel("Viewport (Blender Relative)")
		{
			@Override
			protected void marginsChanged()
			{
				StandardViewpoint target = getTarget();
				if(target != null)
				{
					Rectangle4d marginsRegion = viewportMarginsPanel.getMarginsRegion();
					Rectangle4d newViewport = PatchworkComposerApp.BLENDER_VIEWPORT.fromProportional(marginsRegion);
					target.setViewport(newViewport);
					fireTargetModified();
				}
			}

			// Clearing the margins leaves the target's viewport unchanged.
			@Override
			protected void marginsCleared()
			{
				//do nothing
			}
		};
		viewportMarginsPanel.setEnabled(false);

		List<LabeledRow> colladaRows = new ArrayList<LabeledRow>();
		colladaRows.add(new LabeledRow("Camera ID:", cameraIDCombo, true));
		colladaRows.add(new LabeledRow("Frame Mesh ID:", frameMeshIDCombo, true));
		// A row with no label places the Update button under the two combos.
		colladaRows.add(new LabeledRow((String)null, updateButton));

		List<LabeledRow> cameraRows = new ArrayList<LabeledRow>();
		cameraRows.add(new LabeledRow("Camera Position:", camLocationPanel));
		cameraRows.add(new LabeledRow("Camera Scale:", scaleSpinner));
		cameraRows.add(new LabeledRow("Camera Offset:", camOffsetPanel));

		JPanel result = new JPanel(new BorderLayout(0, 10));
		result.add(new LabeledRowPanel("COLLADA link", colladaRows), BorderLayout.NORTH);
		result.add(new LabeledRowPanel(cameraRows), BorderLayout.CENTER);
		result.add(viewportMarginsPanel, BorderLayout.SOUTH);

		return result;
	}

	@Override
	protected void targetSet()
	{
		super.targetSet();

		StandardViewpoint target = getTarget();
		// Shows the camera's global scale, or 0 when there is no target.
		if(target != null)
			scaleSpinner.setValue(target.getCamera().getGlobalScale());
		else
			scaleSpinner.setValue(0);
		// Order matters: the frame-mesh list depends on the camera ID, and the panels depend on
		// both IDs.
		updateCameraIDCombo();
		updateFrameMeshIDCombo();
		updateViewportPanels();
	}

	private JSpinner makeSpinner()
	{
		// Double model from -100000 to 100000 in steps of 0.1, with a five-column text field.
		JSpinner result = new JSpinner(new SpinnerNumberModel(0d, -100000d, 100000d, 0.1));
		((JSpinner.DefaultEditor)result.getEditor()).getTextField().setColumns(5);
		return result;
	}

	private void updateCameraIDCombo()
	{
		StandardViewpoint target = getTarget();
		cameraIDCombo.removeActionListener(cameraIDComboListener);
		// With no target the combo gets an empty model and a null selection.
		ComboBoxModel model = new DefaultComboBoxModel();

		String selectedItem = null;
		if(target != null)
		{
			Scene scene = target.getAncestorByType(Scene.class);
			List<String> cameraIDs = scene.getCameraIDs();
			// Puts null at the front of the returned list so that "no camera" can be chosen.
			cameraIDs.add(0, null);
			model = new DefaultComboBoxModel(cameraIDs.toArray());
			selectedItem = target.getCameraID();
		}

		cameraIDCombo.setModel(model);
		cameraIDCombo.setSelectedItem(selectedItem);
		cameraIDCombo.addActionListener(cameraIDComboListener);
	}

	private void updateFrameMeshIDCombo()
	{
		StandardViewpoint target = getTarget();
		frameMeshIDCombo.removeActionListener(frameMeshIDComboListener);
		ComboBoxModel model = new DefaultComboBoxModel();

		String selectedItem = null;
		if(target != null)
		{
			String cameraID = target.getCameraID();
			if(cameraID != null)
			{
				Scene scene = target.getAncestorByType(Scene.class);
				List<String> frameMeshIDs = scene.getFrameMeshIDs(cameraID);
				// As with cameras, a leading null lets the frame mesh be left unset.
				frameMeshIDs.add(0, null);
				model = new DefaultComboBoxModel(frameMeshIDs.toArray());
				selectedItem = target.getFrameMeshID();
			}
		}

		frameMeshIDCombo.setModel(model);
		frameMeshIDCombo.setSelectedItem(selectedItem);
		frameMeshIDCombo.addActionListener(frameMeshIDComboListener);
		// Disabled when there is no target or no camera, so a frame mesh can only be chosen after
		// a camera.
		frameMeshIDCombo.setEnabled(target != null && target.getCameraID() != null);
	}

	private void updateViewportPanels()
	{
		StandardViewpoint target = getTarget();
		if(target != null)
		{
			camLocationPanel.setValue(target.getCamera().getGlobalPosition());
			camOffsetPanel.setValue(target.getCameraOffset());

			Rectangle4d viewport = target.getViewport();
			Rectangle4d rel = PatchworkComposerApp.BLENDER_VIEWPORT.toProportional(viewport);
			viewportMarginsPanel.setMarginsRegion(rel);
		}
		else
		{
			camLocationPanel.setValue(null);
			camOffsetPanel.setValue(null);
			// With no target, the margins panel is reset to the rectangle (0, 0, 1, 1).
			viewportMarginsPanel.setMarginsRegion(new Rectangle4d(0, 0, 1, 1));
		}

		// For example, camera unset gives true; camera set and mesh unset gives true; both set
		// gives false; no target gives false.
		boolean enabled = target != null && (target.getCameraID() == null || target.getFrameMeshID() == null);
		camLocationPanel.setEnabled(enabled);
		viewportMarginsPanel.setEnabled(enabled);
	}
}
