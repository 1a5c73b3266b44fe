/*
 * A Swing split pane for editing Patchwork projects: a project tree with New, Add, Delete and Edit
 * buttons on the left, and a card grid viewer on the right. The constructor builds one reusable
 * edit dialog per model class, and Edit points the matching dialog at the selected tree node.
 * Changes come back along two paths, the dialog panel's targetModified and each project's
 * ProjectComponentListener. Both end in onProjectComponentChanged, which marks the owning project
 * in modifiedProjects and refreshes the tree, viewer and buttons. save writes the marked projects
 * and unmarks them, and initProject loads the startup project file on a SwingWorker thread.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.common.ProgressObserver;
import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.app.scenecomposer.as3.AS3Publisher;
import com.dramero.patchwork.app.scenecomposer.model.Card;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponentListener;
import com.dramero.patchwork.app.scenecomposer.model.Scene;
import com.dramero.patchwork.app.scenecomposer.model.SceneLayer;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocation;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocationLayer;
import com.dramero.patchwork.app.scenecomposer.model.behavior.CardLink;
import com.dramero.patchwork.app.scenecomposer.model.behavior.LocationTransition;
import com.dramero.patchwork.app.scenecomposer.model.behavior.Predicate;
import com.dramero.patchwork.app.scenecomposer.model.behavior.SceneLayerState;
import com.dramero.patchwork.app.scenecomposer.model.behavior.StateTransition;
import com.dramero.patchwork.app.scenecomposer.model.graphic.HoleGraphic;
import com.dramero.patchwork.app.scenecomposer.model.graphic.LayeredImageGraphic;
import com.dramero.patchwork.app.scenecomposer.model.graphic.LinkedGraphic;
import com.dramero.patchwork.app.scenecomposer.model.graphic.MotionKeyframesGraphic;
import com.dramero.patchwork.app.scenecomposer.model.graphic.PlayListGraphic;
import com.dramero.patchwork.app.scenecomposer.model.graphic.ShadowGraphic;
import com.dramero.patchwork.app.scenecomposer.model.graphic.SlideGraphic;
import com.dramero.patchwork.app.scenecomposer.model.graphic.SpriteSequenceGraphic;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundClip;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundSequence;
import com.dramero.patchwork.app.scenecomposer.model.viewpoint.InterpolatedViewpoint;
import com.dramero.patchwork.app.scenecomposer.model.viewpoint.StandardViewpoint;
import com.dramero.patchwork.app.scenecomposer.tree.ProjectComponentTree;
import com.dramero.patchwork.app.scenecomposer.viewer.CardAnimationControls;
import com.dramero.patchwork.app.scenecomposer.viewer.CardInfoPanel;
import com.dramero.patchwork.app.scenecomposer.viewer.GridViewerPanel;
import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.TargetableDialog;
import com.dramero.patchwork.util.TargetablePanel;
import com.dramero.patchwork.util.TargetablePanelListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Main panel for  Scene Composer (i.e. PatchworkComposer).<p>
 *
 * This class should be broken up into smaller parts.
 */

public class PatchworkComposerPanel extends JSplitPane
{
    /**
     * The order matters here: editDialogs must exist before createEditDialog stores into it, and
     * updateControlEnabling runs last because it reads projectTree, the buttons and the dialog map
     * set up above.
     */
    public PatchworkComposerPanel()
    {
        super(JSplitPane.HORIZONTAL_SPLIT);
        // Keyed by exact runtime class, because showEditDialog looks dialogs up with getClass(); a
        // subclass of a registered type finds no dialog and gets no edit button.
        editDialogs = new HashMap<Class<?>, TargetableDialog<?>>();

        fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // Export directory choices start in the configured AS3 output directory; only a single
        // directory can be picked.
        fileChooser.setCurrentDirectory(PatchworkComposerProperties.AS3_OUTPUT_DIR.getFile());
        fileChooser.setMultiSelectionEnabled(false);

       // Each call pairs a model class with the panel that edits it; where the size argument is
       // null, no size is given for that dialog.
       createEditDialog(Card.class, new CardPanel(),
                        "Edit Card", null);
       createEditDialog(Scene.class, new ScenePanel(),
                        "Edit Scene", null);
       createEditDialog(SceneLayer.class, new SceneLayerPanel(),
                        "Edit Scene Layer", new Dimension(500, 650));
       createEditDialog(SceneLocationLayer.class, new SceneLocationLayerPanel(),
                        "Edit Location Layer", null);
       createEditDialog(PatchworkProject.class, new PatchworkProjectPanel(),
                        "Edit Project Settings", new Dimension(300, 400));
       createEditDialog(SceneLocation.class, new SceneLocationPanel(),
                        "Edit Location", null);
       createEditDialog(StandardViewpoint.class, new StandardViewpointPanel(),
                        "Edit Viewpoint", null);
       createEditDialog(InterpolatedViewpoint.class, new InterpolatedViewpointPanel(),
                        "Edit Viewpoint", null);
       createEditDialog(LocationTransition.class, new LocationTransitionPanel(),
                        "Edit Location Transition", null);
       createEditDialog(LayeredImageGraphic.class, new LayeredImageGraphicPanel(),
                        "Edit Graphic", null);
       createEditDialog(SpriteSequenceGraphic.class, new SpriteSequenceGraphicPanel(),
                        "Edit Graphic", null);
       createEditDialog(MotionKeyframesGraphic.class, new MotionKeyframeGraphicPanel(),
                        "Edit Graphic", new Dimension(800, 700));
       createEditDialog(SlideGraphic.class, new SlideGraphicPanel(),
                        "Edit Graphic", null);
       createEditDialog(PlayListGraphic.class, new PlayListGraphicPanel(),
                        "Edit Graphic", new Dimension(800, 700));
       createEditDialog(HoleGraphic.class, new HoleGraphicPanel(),
                        "Edit Graphic", null);
       createEditDialog(ShadowGraphic.class, new ShadowGraphicPanel(),
                        "Shadow Graphic", null);
       createEditDialog(LinkedGraphic.class, new LinkedGraphicPanel(),
                        "Edit Graphic", null);
       createEditDialog(SceneLayerState.class, new SceneLayerStatePanel(),
                        "Edit State", null);
       createEditDialog(StateTransition.class, new StateTransitionPanel(),
                        "Edit Transition", new Dimension(300, 250));
       createEditDialog(Predicate.class, new PredicatePanel(),
                        "Edit Predicate", null);
       createEditDialog(CardLink.class, new CardLinkPanel(),
                        "Edit Card Link", null);
       createEditDialog(SoundClip.class, new SoundClipPanel(),
                        "Edit Sound Clip", new Dimension(300, 200));
       createEditDialog(SoundSequence.class, new SoundSequencePanel(),
                        "Edit Sound Sequence", new Dimension(600, 450));

       // Gives the project tree on the left its starting width of 250 pixels.
       setDividerLocation(250);

       add(createTreePanel());
       add(createViewerPanel());
       
       updateControlEnabling();
    }
    
    /**
     * Returns true only if the trimmed id is non-empty, passes PatchworkProject.isValidName and
     * matches no existing project ID; the message is shown only when showMessage is set, and the
     * first failing check decides the text.
     */
    public boolean checkProjectName(String id, boolean showMessage)
    {
        // With assertions off, a null id is not caught here and fails at the trim call instead.
        assert id != null;

        id = id.trim();

        if (id.isEmpty() || (!PatchworkProject.isValidName(id)))
        {
            if (showMessage)
                JOptionPane.showMessageDialog(this, "Invalid name: \"" + id + "\"");
            return false;
        }

        // Linear scan with case-sensitive String.equals, so "Foo" and "foo" both count as unique.
        for (PatchworkProject project: allProjects)
            if (project.getID().equals(id))
            {
                if (showMessage)
                    JOptionPane.showMessageDialog(this, "Name already in use: \"" + id + "\"");
                return false;
            }

        return true;
    }

    /**
     * The project file path is built from PROJECT_DIR plus PROJECT_FILE. Loading runs off the
     * event thread, and done() then adds the result on the event thread, where the tree and viewer
     * can safely be touched. A missing file adds nothing.
     */
    public void initProject()
    {
        SwingWorker<PatchworkProject, Object> projectLoader =
            new SwingWorker<PatchworkProject, Object>()
            {
                @Override
                protected PatchworkProject doInBackground() throws Exception
                {
                    final File projectFile =
                        new File(PatchworkComposerProperties.PROJECT_DIR.getFile(),
                                 PatchworkComposerProperties.PROJECT_FILE.getValue());
                    // A missing file yields null rather than an error, so done() quietly skips
                    // adding a project.
                    if (!projectFile.exists())
                        return null;
                    else
                        return PatchworkProject.loadFromFile(projectFile);
                }

                @Override
                protected void done()
                {
                    try
                    {
                        // get() rethrows any exception from loadFromFile wrapped in an
                        // ExecutionException, which the catch below prints; no project is added in
                        // that case.
                        final PatchworkProject project = get();
                        if (project != null)
                        {
                            addProject(project);
                            gridViewer.setProject(project);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            };

        projectLoader.execute();
    }
    
    /**
     * With forceResave false and nothing modified, no project is written, but the tree is still
     * repainted and the controls refreshed.
     */
    public void save(boolean forceResave)
    {
        // The set is copied because saved projects leave modifiedProjects; forceResave saves
        // every project whether or not it changed.
        final Set<PatchworkProject> toSave =
            new HashSet<PatchworkProject>(forceResave ? allProjects : modifiedProjects);

        // A project is unmarked only once it is saved, so a save that throws leaves it and the
        // rest marked.
        for (PatchworkProject project: toSave)
        {
            // Every project is written into the same PROJECT_DIR directory.
            project.save(PatchworkComposerProperties.PROJECT_DIR.getFile());
            modifiedProjects.remove(project);
        }

        projectTree.repaint();

        // updateControlEnabling calls projectsModified only while some project is still unsaved,
        // so a fully successful save does not reach that hook.
        updateControlEnabling();
    }
    
    /**
     * Does nothing unless at least one card is selected in the tree; the boolean passed to
     * getSelectionByType is passed through as is.
     */
    public void exportAS3()
    {
       final Set<Card> cards = projectTree.getSelectionByType(Card.class, true);
       if (cards.isEmpty())
           return;

       // The project comes from whichever card CollectionUtils.first returns, and all selected
       // cards are handed to the publisher with that project.
       final PatchworkProject project =
           CollectionUtils.first(cards).getAncestorByType(PatchworkProject.class);
              
       // Cancelling the chooser or a chooser error skips publishing; the chosen directory goes to
       // AS3Publisher unchanged.
       int result = fileChooser.showSaveDialog(this);
       if(result == JFileChooser.APPROVE_OPTION)
       {
            File file = fileChooser.getSelectedFile();

            as3Converter.publishProject(project, cards, file);
       }
    }

    /**
     * Publishes only the project that CollectionUtils.first takes from allProjects, a HashSet, so
     * with several projects loaded the choice follows hash order.
     */
    public void publish(ProgressObserver listener)
    {
        PatchworkProject project = CollectionUtils.first(allProjects);
        if (project == null)
        {
            // With no project loaded, the observer still gets one setProgress(0, 0, null) call
            // before returning.
            listener.setProgress(0, 0, null);
            return;
        }
        
        project.publish(listener);
    }

    /**
     * Same selection rule and empty case as publish, but runs the project's preload step.
     */
    public void preload(ProgressObserver listener)
    {
        PatchworkProject project = CollectionUtils.first(allProjects);
        if (project == null)
        {
            listener.setProgress(0, 0, null);
            return;
        }

        project.preload(listener);
    }

    /**
     * Null input and types without a registered dialog are ignored silently.
     */
    public <T> void showEditDialog(T selection)
    {
        if (selection == null)
           return;

        // The unchecked cast holds because createEditDialog stores under Class<T> only a dialog
        // built around a TargetablePanel<T>.
        @SuppressWarnings("unchecked")
        TargetableDialog<T> dialog = 
            (TargetableDialog<T>) editDialogs.get(selection.getClass());

        // The panel is retargeted before the dialog is shown, so an open dialog always edits the
        // current selection.
        if (dialog != null)
        {
            dialog.getTargetablePanel().setTarget(selection);
            dialog.showDialog();
        }
    }
    
    /**
     * Empty hook for subclasses. It receives the live modifiedProjects set, not a copy, each time
     * controls are refreshed while any project is unsaved.
     */
    protected void projectsModified(Set<PatchworkProject> modifiedProjects)
    {        
    }
    
    /**
     * Builds the tree with drag-and-drop rules and the four action buttons; it assigns projectTree
     * and the button fields that updateControlEnabling reads.
     */
    private Component createTreePanel()
    {
       JPanel panel = new JPanel(new BorderLayout(0, 2));

       projectTree = new ProjectComponentTree(true)
       {
            @Override
            protected void onSelectionChanged(Set<ProjectComponent> selection)
            {
                onTreeSelectionChanged();
            }
            @Override
            protected void onDoubleClick(Object lastPathComponent)
            {
               Object singleSelection = projectTree.getSingleSelection();
               if (editDialogs.containsKey(singleSelection.getClass()))
                    onEdit();
            }
            // A drop is refused if any dragged child is not removable or its exact class is not
            // among the parent's addable child types. It is also refused when a child already
            // belongs to this parent and insertIndex is negative.
            @Override
            protected boolean canDropChildComponents(ProjectComponent parent,
                                                     Set<ProjectComponent> children,
                                                     int insertIndex)
            {
                // if children contains a component that can't be moved or currently can't be
                // moved to the target, return false
                for (ProjectComponent child: children)
                    if (!child.isRemovable() || 
                        !parent.getAddableChildTypes().containsKey(child.getClass()))
                        return false;
                    else if (parent.equals(child.getParentComponent()) && insertIndex < 0)
                        return false;

                // Only reached when every dragged child passed both checks above.
                return true;
            }
            @Override
            protected void dropChildComponents(ProjectComponent parent,
                                               Set<ProjectComponent> children,
                                               int insertIndex)
            {
                // Each child is detached from its old parent before being added, so it never sits
                // under two parents. All children are inserted at the same insertIndex, in the
                // set's iteration order.
                for (ProjectComponent child: children)
                {
                    child.getParentComponent().removeChildComponent(child);
                    parent.addChildComponent(child, insertIndex);
                }
            }
       };

       JScrollPane listScroller = new JScrollPane(projectTree);

       // One row of four equal cells, one for each button added below.
       JPanel buttonPanel = new JPanel(new GridLayout(1, 4, 2, 2));

       newProjectButton = new JButton(null, IconLoader.loadIcon("silk/book_add.png"));
       newProjectButton.setToolTipText("New Project");
       newProjectButton.addActionListener(
          new ActionListener()
          {
             public void actionPerformed(ActionEvent event)
             {
                onNewProject();
             }
          });
       buttonPanel.add(newProjectButton);
       
       addButton = new JButton(null, IconLoader.loadIcon("silk/shape_square_add.png"));
       addButton.addActionListener(
          new ActionListener()
          {
             public void actionPerformed(ActionEvent event)
             {
                onAdd();
             }
          });
       addButton.setToolTipText("Add");
       buttonPanel.add(addButton);

       deleteButton = new JButton(null, IconLoader.loadIcon("silk/shape_square_delete.png"));
       deleteButton.setToolTipText("Delete");
       deleteButton.addActionListener(
          new ActionListener()
          {
             public void actionPerformed(ActionEvent event)
             {
                onDelete();
             }
          });
       buttonPanel.add(deleteButton);

       editButton = new JButton(null, IconLoader.loadIcon("silk/shape_square_edit.png"));
       editButton.setToolTipText("Edit");
       editButton.addActionListener(
          new ActionListener()
          {
             public void actionPerformed(ActionEvent event)
             {
                onEdit();
             }
          });
       buttonPanel.add(editButton);

       panel.add(listScroller, BorderLayout.CENTER);
       panel.add(buttonPanel, BorderLayout.SOUTH);
       panel.setBorder(BorderFactory.createTitledBorder("Projects"));

       return panel;
    }
    
    private Component createViewerPanel()
    {
       final JPanel result = new JPanel(new BorderLayout(5, 5));
       // The viewer is shared: the info panel and animation controls below both take it, and tree
       // selection and edits retarget it.
       gridViewer = new GridViewerPanel(PatchworkProject.CARD_DIMENSION, true);

       CardInfoPanel cardInfoPanel = new CardInfoPanel(gridViewer);
       CardAnimationControls cardAnimationControls = new CardAnimationControls(gridViewer);
       
       final JScrollPane gridScroller = new JScrollPane(gridViewer);

       result.add(cardInfoPanel, BorderLayout.NORTH);
       result.add(gridScroller, BorderLayout.CENTER);
       result.add(cardAnimationControls, BorderLayout.SOUTH);
       result.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

       return result;
    }

    public GridViewerPanel getGridViewer()
    {
       return gridViewer;
    }
    
    /**
     * Called after every selection change, add, delete, save and component change, so button
     * states follow the current single selection.
     */
    protected void updateControlEnabling()
    {
        ProjectComponent selected = projectTree.getSingleSelection();

        // Add is offered only for a component that has at least one addable child type; Delete
        // only for a removable one.
        addButton.setEnabled(selected != null && !selected.getAddableChildTypes().isEmpty());
        deleteButton.setEnabled(selected != null && selected.isRemovable());

        if (selected != null)
            editButton.setEnabled(editDialogs.containsKey(selected.getClass()));
        else
            editButton.setEnabled(false);

        // Notifies subclasses on each refresh while any project still has unsaved changes.
        if (!modifiedProjects.isEmpty())
            projectsModified(modifiedProjects);
    }

    private void onEdit()
    {
        Object singleSelection = projectTree.getSingleSelection();
        showEditDialog(singleSelection);
    }

    /**
     * Relies on the Add button being disabled when nothing is selected, since the selection is
     * used without a null check.
     */
    private void onAdd()
    {
        ProjectComponent selected = projectTree.getSingleSelection();

        final AddChildPanel addChildPanel = new AddChildPanel(selected);
        final int paneResult = JOptionPane.showConfirmDialog(this, addChildPanel,
                                                             "Add Child",
                                                             JOptionPane.OK_CANCEL_OPTION);
        if (paneResult == JOptionPane.OK_OPTION)
        {
            // The new child's ID and type come from what the user entered in AddChildPanel.
            selected.addChildComponent(addChildPanel.getID(), addChildPanel.getChildType());
            // Marks currentProject, the project recorded at the last tree selection change.
            modifiedProjects.add(currentProject);
        }

        updateControlEnabling();
    }

    /**
     * Both a selected component and an enclosing project are required, otherwise nothing happens.
     */
    private void onDelete()
    {
        ProjectComponent selected = projectTree.getSingleSelection();
        PatchworkProject selectedProject =
           projectTree.getSingleSelectionByType(PatchworkProject.class, true);
        if (selected == null || selectedProject == null)
        {
            return;
        }
        
        final int result =
            JOptionPane.showConfirmDialog(this, "Delete \"" + selected + "\"?",
                                          "Confirm Delete", JOptionPane.OK_CANCEL_OPTION);
        if (result == JOptionPane.OK_OPTION)
            selected.getParentComponent().removeChildComponent(selected);

        modifiedProjects.add(selectedProject);
        updateControlEnabling();
    }

    private void onTreeSelectionChanged()
    {
        // currentProject becomes null when the single selection lies in no project, which onAdd
        // later marks as modified.
        currentProject = projectTree.getSingleSelectionByType(PatchworkProject.class, true);
        gridViewer.setTarget(projectTree.getSingleSelection());
        updateControlEnabling();
    }

    private void onNewProject()
    {
        // Starts from "New Project" and takes a numbered variant if that name is already in use.
        final PatchworkProject project = new PatchworkProject(newUniqueProjectName("New Project"));
        addProject(project);
    }

    /**
     * The listener is attached before the project enters the tree, so every later change to it is
     * tracked. Adding a project does not itself mark it modified.
     */
    private void addProject(PatchworkProject project)
    {
        project.addListener(projectComponentListener);
        allProjects.add(project);
        updateProjectList();
        updateControlEnabling();
    }

    private void onProjectComponentChanged(ProjectComponent projectComponent)
    {
        modifiedProjects.add(projectComponent.getAncestorByType(PatchworkProject.class));
        projectTree.updateSelectionDisplay();
        updateControlEnabling();
        gridViewer.setTarget(projectTree.getSingleSelection());
    }

    /**
     * Worked example: if "New Project" and "New Project_1" are taken, it tries "New Project", then
     * "New Project_1", then returns "New Project_2". The suffix is always appended to desiredName,
     * not to the previous attempt.
     */
    private String newUniqueProjectName(String desiredName)
    {
        String name = desiredName;

        int index = 1;
        // Loops until checkProjectName passes, with messages off; a desiredName that fails
        // isValidName in every suffixed form would never leave this loop.
        while (!checkProjectName(name, false))
            name = desiredName + "_" + index++;

        return name;
    }

    /**
     * Rebuilds the tree roots from the whole project set, then reruns the selection handling
     * because the selection may have changed.
     */
    private void updateProjectList()
    {
        projectTree.setRoots(allProjects);
        onTreeSelectionChanged();
    }

    private <T extends ProjectComponent> void createEditDialog
        (Class<T> type, TargetablePanel<T> panel, String title, Dimension size)
    {
        // Edits made inside a dialog reach the model through this listener; targetChanged is left
        // empty because retargeting changes no data.
        panel.addListener(new TargetablePanelListener()
         {
             public void targetChanged(TargetablePanel<?> source)
             {
             }

             public void targetModified(TargetablePanel<?> source)
             {
                 onProjectComponentChanged((ProjectComponent) source.getTarget());
             }
        });

        // Application-modal, so other windows of the application are blocked while a dialog is
        // open. Registering a second panel for the same class replaces the earlier dialog.
        TargetableDialog<T> dialog = new TargetableDialog<T>(SwingUtilities.getWindowAncestor(this), title,
                                                             Dialog.ModalityType.APPLICATION_MODAL,
                                                             size, panel);
        editDialogs.put(type, dialog);
    }

    /**
     * Turns every model event into onProjectComponentChanged. Each path must be non-empty, because
     * its last element is read.
     */
    private ProjectComponentListener projectComponentListener = new ProjectComponentListener()
    {
        public void modified(List<ProjectComponent> modifiedPath)
        {
            // For a modification, the last path element is the changed component itself.
            onProjectComponentChanged(modifiedPath.get(modifiedPath.size() - 1));
        }
        public void childComponentRemoved(List<ProjectComponent> parentPath,
                                          ProjectComponent child, int index)
        {
            // For a removal, the parent is what gets refreshed, since the removed child is no
            // longer in the tree.
            onProjectComponentChanged(parentPath.get(parentPath.size() - 1));
        }
        public void childComponentAdded(List<ProjectComponent> parentPath,
                                        ProjectComponent child, int index)
        {
            onProjectComponentChanged(parentPath.get(parentPath.size() - 1));
        }
    };

    /**
     * One publisher instance is reused for every export.
     */
    private final AS3Publisher as3Converter = new AS3Publisher();

    private ProjectComponentTree projectTree;
    private JButton newProjectButton, addButton, deleteButton, editButton;
    private GridViewerPanel gridViewer;
    private JFileChooser fileChooser;
    /**
     * Filled once in the constructor and only read afterwards.
     */
    private final Map<Class<?>, TargetableDialog<?>> editDialogs;
    /**
     * Project of the current tree selection, or null; used by onAdd to know which project to mark.
     */
    private PatchworkProject currentProject;

    /**
     * Projects with unsaved changes: filled by edits, adds, deletes and drops, and emptied by
     * save.
     */
    private final Set<PatchworkProject> modifiedProjects = new HashSet<PatchworkProject>();
    /**
     * Every loaded project, so names are checked against it and the tree is rebuilt from it. As a
     * HashSet it has no insertion order.
     */
    private final Set<PatchworkProject> allProjects = new HashSet<PatchworkProject>();
}
