/*
 * Shows a target's project components as a one-column JTable with optional icon button columns
 * beside it, and turns clicks on those buttons into changes to the target. Subclasses fill the
 * rows through getRows and use the protected row hooks to decide indent, label, header styling and
 * which buttons apply to each row. updateTable rebuilds the shared tableRows list from the target
 * and refreshes the model. The renderers, the click handler and the drag-and-drop handler all read
 * that list by row index. After a change made through a button or a drop, the rows are rebuilt and
 * fireTargetModified is called.
 */
package com.dramero.patchwork.app.scenecomposer.table;

import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.app.scenecomposer.PatchworkComposerApp;
import com.dramero.patchwork.app.scenecomposer.ProjectComponentTransferHandler;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.Reference;
import com.dramero.patchwork.util.TargetablePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public abstract class ProjectComponentTable<T extends ProjectComponent> extends TargetablePanel<T>
{
    public static final Icon DELETE_ICON = IconLoader.loadIcon("silk/cross.png");

    /**
     * Each constant is one optional button column, and getIcon gives the icon drawn in its cells.
     * When the caller passes an EnumSet, the declaration order Edit, Del, Add also fixes the
     * left-to-right order of the columns.
     */
    public static enum ButtonColumn
    {
        Edit {
            @Override
            public Icon getIcon()
            {
                return IconLoader.loadIcon("silk/pencil.png");
            }
        }, Del {
            @Override
            public Icon getIcon()
            {
                return IconLoader.loadIcon("silk/cross.png");
            }
        }, Add {
            @Override
            public Icon getIcon()
            {
                return IconLoader.loadIcon("silk/add.png");
            }
        };

        public abstract Icon getIcon();
    }
    
    /**
     * Builds the table without a titled border.
     */
    public ProjectComponentTable(Set<ButtonColumn> buttons, String columnName, boolean enableDrag)
    {
        this(null, buttons, columnName, enableDrag);
    }
    
    public ProjectComponentTable(String title, Set<ButtonColumn> buttons, String columnName, boolean enableDrag)
    {
        super(new BorderLayout(5, 2));
        this.columnName = columnName;
        // Copying the set into a list gives each button a fixed index: model column c shows
        // buttonColumns.get(c - 1), because column 0 holds the component. With an EnumSet the list
        // follows enum order, so {Add, Del} becomes [Del, Add] in columns 1 and 2.
        this.buttonColumns = new ArrayList<ButtonColumn>(buttons);
        this.tableModel = new ProjectComponentTableModel();
        this.tableRows = new ArrayList<ProjectComponent>();
        table = new JTable(tableModel);
        
        // Row and cell selection are off, so clicks are handled only by the mouse listener below.
        table.setRowSelectionAllowed(false);
        table.setCellSelectionEnabled(false);
        table.setRowHeight(25);
        table.setIntercellSpacing(new Dimension(0, 1));
        table.setShowVerticalLines(false);
        // The loop starts at 1 so that only the button columns are capped at 40 pixels and the
        // component column takes the remaining width.
        for(int c = 1; c < tableModel.getColumnCount(); ++c)
        {
            table.getColumnModel().getColumn(c).setMaxWidth(40);
        }
        
        // transferHandler is set by a field initializer, so it already exists here even though it
        // is declared at the end of the class, because field initializers run before the
        // constructor body.
        if(enableDrag)
        {
            table.setDragEnabled(true);
            // INSERT_ROWS makes the drop location an index between rows, which importComponents
            // passes to insertRow. Dropping below the last of three rows gives row 3.
            table.setDropMode(DropMode.INSERT_ROWS);
            table.setTransferHandler(transferHandler);
            transferHandler.createGestureRecognizer(table);
        }
        
        // Button cells are handled through mouse clicks on the table
        table.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // The view column is converted to a model column so that a moved column still maps
                // to the right ButtonColumn. The row index is used as is because no sorter is
                // installed.
                ProjectComponentTable.this.cellClicked(table.rowAtPoint(e.getPoint()), table.convertColumnIndexToModel(table.columnAtPoint(e.getPoint())));
            }
        });

        // This renderer adds section header styling and multi-generation labels on top of
        // ProjectComponentTableCellRenderer, and leaves each decision to this table's row hooks.
        TableCellRenderer projectComponentRenderer = new ProjectComponentTableCellRenderer()
        {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
            {
                Component result = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                JLabel label = (JLabel)result;
                
                // The base renderer has already set the label text, so header rows get that text
                // wrapped in bold HTML. The background is set in both branches because one label
                // is reused for every row.
                if(isSectionHeaderRow(row, tableRows))
                {
                    label.setBackground(SECTION_HEADER_COLOR);
                    label.setText("<html><b>" + label.getText() + "</b></html>");
                }
                else
                {
                    label.setBackground(Color.WHITE);
                }
                
                return result;
            }

            @Override
            protected int getIndent(Object value, int row)
            {
                return ProjectComponentTable.this.getIndent(row, tableRows);
            }

            @Override
            protected String getLabelText(ProjectComponent value, int row)
            {
                int labelGenerations = ProjectComponentTable.this.getLabelGenerations(row, tableRows);
                // With a count above one, the label comes from getIDPath, which is passed one less
                // than the count (a count of 3 passes 2). Counts of 1 or less use the base display
                // name.
                if(labelGenerations > 1)
                {
                    return value.getIDPath(labelGenerations - 1, ".");
                }
                else
                {
                    return super.getLabelText(value, row);
                }
            }
            
        };
        // The renderers are registered by class. getColumnClass maps column 0 to ProjectComponent
        // and every other column to Boolean, and that choice picks between this renderer and the
        // button renderer.
        table.setDefaultRenderer(ProjectComponent.class, projectComponentRenderer);

        // Button cells show the column's icon when the action applies to the row
        TableCellRenderer buttonRenderer = new DefaultTableCellRenderer()
        {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
            {
                Component result = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                int modelColumn = table.convertColumnIndexToModel(column);
                if(modelColumn == 0)
                {
                    return result;
                }
                // The cell value is the Boolean that getValueAt takes from the matching isRow
                // hook.
                ButtonColumn col = buttonColumns.get(modelColumn - 1);
                JLabel label = (JLabel)result;
                label.setHorizontalAlignment(CENTER);
                // Clearing the text stops the default renderer from printing true or false.
                label.setText(null);
                if((Boolean)value)
                {
                    label.setIcon(col.getIcon());
                }
                else
                {
                    label.setIcon(null);
                }

                // Header rows are tinted in the button cells too, so the whole row reads as one
                // band.
                if(isSectionHeaderRow(row, tableRows))
                {
                    label.setBackground(SECTION_HEADER_COLOR);
                }
                else
                {
                    label.setBackground(Color.WHITE);
                }
                
                return result;
            }
        };
        table.setDefaultRenderer(Boolean.class, buttonRenderer);

        JScrollPane scroller = new JScrollPane(table);
        scroller.getViewport().setBackground(Color.WHITE);
        scroller.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        scroller.setPreferredSize(new Dimension(400, 200));
        add(scroller, BorderLayout.CENTER);
        
        // With a null title, as the shorter constructor passes, the panel keeps its default
        // border. Otherwise the titled border sits outside a 5 pixel empty margin.
        if(title != null)
        {
            Border titleBorder = BorderFactory.createTitledBorder(title);
            Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
            Border outerBorder = BorderFactory.createCompoundBorder(titleBorder, emptyBorder);
            setBorder(outerBorder);
        }
    }

    /**
     * Fills the rows shown in the table for the given target.
     * 
     * @param target
     * @param rows rows to fill with project components
     */
    abstract protected void getRows(T target, List<ProjectComponent> rows);
    
    /**
     * Indentation in pixels of the label in the given row.
     */
    protected int getIndent(int row, List<ProjectComponent> tableRows)
    {
        return 0;
    }
    
    /**
     * Number of ID path generations used for the row's label. Only values above 1 change the
     * label, as the renderer shows.
     */
    protected int getLabelGenerations(int row, List<ProjectComponent> tableRows)
    {
        return 1;
    }

    
    /**
     * Header rows get SECTION_HEADER_COLOR in both renderers, and bold text in the component
     * column.
     */
    protected boolean isSectionHeaderRow(int row, List<ProjectComponent> tableRows)
    {
        return false;
    }
    
    /**
     * The isRow hooks decide both whether getValueAt draws the button's icon and whether
     * cellClicked acts, so a button shows and works on the same rows. All default to false, which
     * shows no buttons.
     */
    protected boolean isRowRemovable(int row, List<ProjectComponent> tableRows)
    {
        return false;
    }
    
    protected boolean isRowAddable(int row, List<ProjectComponent> tableRows)
    {
        return false;
    }
    
    protected boolean isRowEditable(int row, List<ProjectComponent> tableRows)
    {
        return false;
    }
    
    /**
     * Called for every selected row before a drag; a single false row blocks the whole drag.
     */
    protected boolean isRowDragable(int row, List<ProjectComponent> tableRows)
    {
        return false;
    }

    /**
     * The mutation hooks should change the target's model. updateTable clears tableRows and
     * refills it from getRows right after them, so edits made only to the list are lost.
     */
    protected void removeRow(int row, List<ProjectComponent> tableRows)
    {
    }
    
    /**
     * Called once per dropped component, with the insertion index taken from the drop location.
     */
    protected void insertRow(int row, ProjectComponent component, List<ProjectComponent> tableRows)
    {
    }

    protected void addAtRow(int row, List<ProjectComponent> tableRows)
    {
        
    }
    
    protected final JTable getTable()
    {
        return table;
    }
    
    @Override
    protected void targetSet()
    {
        // Rebuilds the rows from the newly set target.
        updateTable();
    }

    private Component makeButtonPanel()
    {
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton addButton = new JButton(ButtonColumn.Add.getIcon());
        addButton.setHorizontalAlignment(SwingConstants.CENTER);
        buttonPanel.add(addButton);
        return buttonPanel;
    }
    
    private void updateTable()
    {
        // The rows are cleared first, so a null target leaves an empty table instead of the
        // previous target's rows. fireTableDataChanged makes the JTable re-read the row count and
        // every cell.
        tableRows.clear();
        T target = getTarget();
        if(target != null)
        {
            getRows(target, tableRows);
        }
        tableModel.fireTableDataChanged();
    }
        
    private void cellClicked(int row, int column)
    {
        boolean changed = false;
        
        if(column == 0)
        {
            // Ignore clicks on the component column, it has no button
            return;
        }
        
        // Each action runs only if its hook allows the row, which matches whether the icon is
        // drawn, so a click on an empty cell does nothing.
        ButtonColumn col = buttonColumns.get(column - 1);
        switch(col)
        {
        case Add:
            if(isRowAddable(row, tableRows))
            {
                addAtRow(row, tableRows);
                changed = true;
            }
            break;
        case Del:
            if(isRowRemovable(row, tableRows))
            {
                removeRow(row, tableRows);
                changed = true;
            }
            break;
        case Edit:
            if(isRowEditable(row, tableRows))
            {
                PatchworkComposerApp.getInstance().getMainPanel().showEditDialog(tableRows.get(row));
                // Edit counts as a change whenever the row is editable, so the rows are rebuilt
                // after showEditDialog returns, whatever the dialog did.
                changed = true;
            }
            break;
        }
        // The rebuild comes first, so the table already matches the target when fireTargetModified
        // runs.
        if(changed)
        {
            updateTable();
            fireTargetModified();
        }
    }
    
    /**
     * Column 0 holds the row's component and each button has one Boolean column. Values are
     * computed on demand from tableRows and the hooks, and nothing is cached.
     */
    private class ProjectComponentTableModel extends AbstractTableModel
    {
        @Override
        public String getColumnName(int column)
        {
            switch(column)
            {
            case 0: return ProjectComponentTable.this.columnName;
            // Button column headers use the enum constant names Edit, Del and Add.
            default: return buttonColumns.get(column - 1).toString(); 
            }
        }

        @Override
        public Class<?> getColumnClass(int columnIndex)
        {
            switch(columnIndex)
            {
            case 0: return ProjectComponent.class;
            default: return Boolean.class;
            }
        }

        @Override
        public int getRowCount()
        {
            return tableRows.size();
        }
        
        @Override
        public int getColumnCount()
        {
            return 1 + buttonColumns.size();
        }
        
        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            switch(columnIndex)
            {
            case 0: return tableRows.get(rowIndex);
            default:
                ButtonColumn col = buttonColumns.get(columnIndex - 1);
                switch(col)
                {
                case Add: return isRowAddable(rowIndex, tableRows);
                case Del: return isRowRemovable(rowIndex, tableRows);
                case Edit: return isRowEditable(rowIndex, tableRows);
                }
                return false;
            }
        }
    }

    private final String columnName;
    private final List<ButtonColumn> buttonColumns;
    private final ProjectComponentTableModel tableModel;
    private final JTable table;
    /**
     * The rows currently shown, in display order. Only getRows fills the list, through
     * updateTable, and the model, renderers, click handler and transfer handler read it by index.
     */
    private final List<ProjectComponent> tableRows;
    
    private static final Color SECTION_HEADER_COLOR = new Color(225, 235, 245);
    
    /**
     * The drag-and-drop handler, installed only when the constructor enables dragging. It works on
     * the rows selected in the table.
     */
    private final ProjectComponentTransferHandler transferHandler = new ProjectComponentTransferHandler()
    {
        @Override
        protected boolean canDragSelected(JComponent c)
        {
            for(int r: table.getSelectedRows())
            {
                if(!isRowDragable(r, tableRows))
                    return false;
            }
            return true;
        }

        @Override
        protected Set<ProjectComponent> getExportComponents(JComponent c)
        {
            // A HashSet collapses duplicate components and does not keep row order.
            Set<ProjectComponent> result = new HashSet<ProjectComponent>();
            for(int row: table.getSelectedRows())
            {
                ProjectComponent component = tableRows.get(row);
                result.add(component);
            }
            return result;
        }

        @Override
        protected void exportDone(Set<String> guids, int action)
        {
        }
        
        @Override
        protected void importComponents(TransferHandler.DropLocation dropLocation, Set<String> guids)
        {
            // The cast holds because this handler is installed only on the JTable.
            JTable.DropLocation dl = (JTable.DropLocation)dropLocation;
            int row = dl.getRow();
            
            for(String guid: guids)
            {
                // Each GUID is resolved against the current target and inserted at the same drop
                // index. The rows are then rebuilt and the change is reported once per component.
                Reference<ProjectComponent> ref = new Reference<ProjectComponent>(getTarget(), guid);
                insertRow(row, ref.resolve(), ProjectComponentTable.this.tableRows);                
                updateTable();
                fireTargetModified();
            }
        }
    };
}
