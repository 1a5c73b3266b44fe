/*
 * Lists a scene layer's states, their transitions and each transition's predicates as one flat,
 * indented table with Edit, Del and Add buttons. getRows walks the model depth first, so each
 * state row is followed by its transitions and each transition by its predicates. The other hooks
 * check the component type of a row to choose its indent, its header style and what Add creates.
 * Rows are removed and extended through the model's components, and the table is then rebuilt from
 * the layer.
 */
package com.dramero.patchwork.app.scenecomposer.table;

import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.SceneLayer;
import com.dramero.patchwork.app.scenecomposer.model.behavior.Predicate;
import com.dramero.patchwork.app.scenecomposer.model.behavior.SceneLayerState;
import com.dramero.patchwork.app.scenecomposer.model.behavior.StateTransition;

import java.util.EnumSet;
import java.util.List;

public class StateTransitionTable extends ProjectComponentTable<SceneLayer>
{
    public StateTransitionTable()
    {
        // The EnumSet iterates in enum order, so the columns appear as Edit, Del, Add whatever the
        // argument order. Dragging is disabled.
        super("Transitions", EnumSet.of(ButtonColumn.Del, ButtonColumn.Edit, ButtonColumn.Add), "State / Transition", false);
    }

    @Override
    protected void getRows(SceneLayer target, List<ProjectComponent> tableRows)
    {
        if(target != null)
        {
            for(SceneLayerState state: target.getStates(true))
            {
                tableRows.add(state);
                for(StateTransition transition: state.getTransitions())
                {
                    tableRows.add(transition);
                    for(Predicate predicate: transition.getPredicates())
                    {
                        tableRows.add(predicate);
                    }
                }
            }
        }
    }
    
    @Override
    protected int getIndent(int row, List<ProjectComponent> tableRows)
    {
        // Example: a state S with transition T1 holding predicates P1 and P2, then transition T2,
        // gives rows S, T1, P1, P2, T2 with indents 0, 20, 40, 40, 20. Any row that is neither a
        // state nor a transition gets 40.
        ProjectComponent component = tableRows.get(row);
        if(component instanceof SceneLayerState)
        {
            return 0;
        }
        else if(component instanceof StateTransition)
        {
            return 20;
        }
        else
        {
            return 40;
        }
    }

    @Override
    protected boolean isSectionHeaderRow(int row, List<ProjectComponent> tableRows)
    {
        ProjectComponent component = tableRows.get(row);
        return (component instanceof SceneLayerState);
    }

    @Override
    protected void removeRow(int row, List<ProjectComponent> tableRows)
    {
        ProjectComponent component = tableRows.get(row);
        // Removal goes through the parent so the component leaves the model, and the rebuild after
        // the click drops it from the rows.
        component.getParentComponent().removeChildComponent(component);
    }
    
    @Override
    protected void addAtRow(int row, List<ProjectComponent> tableRows)
    {
        // Add on a state creates a transition under it, and Add on a transition creates a
        // predicate. Predicate rows never show Add, as isRowAddable decides.
        ProjectComponent projectComponent = tableRows.get(row);
        if(projectComponent instanceof SceneLayerState)
        {
            ((SceneLayerState)projectComponent).addChildComponent("transition", StateTransition.class);
        }
        else if(projectComponent instanceof StateTransition)
        {
            ((StateTransition)projectComponent).addChildComponent("predicate", Predicate.class);
        }
    }

    @Override
    protected boolean isRowEditable(int row, List<ProjectComponent> tableRows)
    {
        // Every row is editable and, through isRowRemovable, removable as well.
        return true;
    }
    
    @Override
    protected boolean isRowRemovable(int row, List<ProjectComponent> tableRows)
    {
        return isRowEditable(row, tableRows);
    }

    @Override
    protected boolean isRowAddable(int row, List<ProjectComponent> tableRows)
    {
        ProjectComponent projectComponent = tableRows.get(row);
        return !(projectComponent instanceof Predicate);
    }
}
