package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.Reference;
import com.dramero.patchwork.util.StringUtils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/** Transfer handler which moves project components as newline-separated GUID strings. */
public abstract class ProjectComponentTransferHandler extends TransferHandler {
	
	/** Manually create a DragGestureRecognizer for the component. */
	public void createGestureRecognizer(final JComponent c) {
		DragSource source = DragSource.getDefaultDragSource();
		source.createDefaultDragGestureRecognizer(c, DnDConstants.ACTION_COPY_OR_MOVE, new DragGestureListener() {
			@Override
			public void dragGestureRecognized(DragGestureEvent dge) {
				// Drag starts only when the subclass allows it; the default refuses every drag.
				if(!canDragSelected(c)) {
					return;
				}
				Transferable transferable = createTransferable(c);
				dge.startDrag(null, transferable);
				// exportDone is called right after startDrag, which for DragSource returns without
				// waiting for the drop to finish.
				exportDone(c, transferable, dge.getDragAction());
			}
		});
	}
	
	/** Check if the drop can work with the current selection. */
	@Override
	public boolean canImport(TransferSupport info) {
		if(!info.isDataFlavorSupported(DataFlavor.stringFlavor)) {
			return false;
		}
		// The GUID set is parsed on every canImport call, which Swing makes repeatedly during a
		// drag.
		return canImportComponents(info.getDropLocation(), getGUIDS(info.getTransferable()));
	}
	
	/**
	 * Create a Transferable to use as the source for a data transfer.
	 * Returns the GUIDs of the exported components as a newline-separated string.
	 * @param c The component holding the data to be transfered.
	 */
	@Override
	protected Transferable createTransferable(JComponent c){
		Set<ProjectComponent> selectedComponent = getExportComponents(c);
		List<String> strings = new ArrayList<>();
		for(ProjectComponent projectComponent : selectedComponent) {
			strings.add(projectComponent.getGUID().toString());
		}
		// GUIDs are joined with newlines, the same separator getGUIDS splits on.
		return new StringSelection(StringUtils.toDelimitedList(strings, "\n"));
	}
	
	/** Only copy and move actions are supported. */
	@Override
	public int getSourceActions(JComponent c) {
		return COPY_OR_MOVE;
	}
	
	/** Perform the actual data import. */
	@Override
	public boolean importData(TransferSupport info){
		// Only drag-and-drop drops are accepted, not clipboard pastes.
		if(!info.isDrop()) {
			return false;
		}
		importComponents(info.getDropLocation(), getGUIDS(info.getTransferable()));
		return true;
	}
	
	/** Resolve a series of GUIDS into ProjectComponents given a handle component. */
	public Set<ProjectComponent> resolve(ProjectComponent handle, Set<String> guids) {
		Set<ProjectComponent> result = new HashSet<>();
		for(String guid : guids) {
			// Each GUID is resolved relative to the handle; an unresolvable GUID adds whatever
			// resolve returns to the set.
			Reference<ProjectComponent> ref = new Reference<>(handle, guid);
			result.add(ref.resolve());
		}
		return result;
	}
	
	/** Pass the exported GUIDs on to the GUID-based exportDone. */
	@Override
	protected void exportDone(JComponent source, Transferable data, int action) {
		exportDone(getGUIDS(data), action);
	}
	
	/** Return whether the given component(s) can be dragged. */
	protected boolean canDragSelected(JComponent c) {
		return false;
	}
	
	/** Override this to provide a list of components to be exported to a transferable. */
	protected abstract Set<ProjectComponent> getExportComponents(JComponent c);
	
	/** Handle a completed drag-out drop. */
	protected abstract void exportDone(Set<String> guids, int action);
	
	/** Override to check if the location can accept drops. Default implementation always returns true. */
	protected boolean canImportComponents(DropLocation drop, Set<String> guids) {
		return true;
	}
	
	/** Perform a drop. */
	protected abstract void importComponents(DropLocation drop, Set<String> guids);
	
	/** Extract the GUIDS from the transferrable. */
	private Set<String> getGUIDS(Transferable t) {
		Set<String> guids = new HashSet<>();
		String data = null;
		try {
			// Any failure to read the data is printed and yields the GUIDs collected so far,
			// possibly none. Duplicate lines collapse in the set.
			data = ((String)t.getTransferData(DataFlavor.stringFlavor));
			String[] values = data.split("\n");
			for(int i = 0; i < values.length; i++) {
				guids.add(values[i]);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return guids;
	}
	
}
