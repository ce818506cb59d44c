package frontend;

import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * This class is a customized JTable that can output its content as a
 * String array for the clipboard or to a tabular file that can be loaded
 * into a spreadsheet program.
 * It also allows column visibility to be toggled via a popup menu.
 */
class ExportableTable extends JTable {
    
  /**
   * Table with a popup menu to save or copy its contents as tab-separated text and to show or hide
   * columns.
   */
  TableModel model;
  /**
   * Container of visible columns
   */
  Set<Integer> visibleColumns = new HashSet<Integer>();

  /**
   * Default constructor.
   * Makes a call to the superclass.
   * Also sets the initial column visibility (stored in int array)
   * and adds a popup menu to save or copy the table as well as to toggle column visibility.
   */
  ExportableTable(TableModel jtablemodel, int[] visibleCols) {
    super(jtablemodel);
    // mark the given columns as visible
    for (int i = 0; i < visibleCols.length; i++) {
      visibleColumns.add(visibleCols[i]);
    }
    initColumns();
    addPopupMenu();
  }

  /**
   * Constructs the popup menu and shows it on popup trigger events.
   * Menu items put the table contents on the clipboard
   * or present the dialog to save them to a tab separated file. Also, add
   * menu items that allow toggling of column visibility.
   */
  private void addPopupMenu() {

    JPopupMenu popup = new JPopupMenu();        
    JMenuItem saveItem = new JMenuItem("Save table as ...");
    saveItem.addActionListener(new ActionListener(){
        @Override
        public void actionPerformed(ActionEvent e) {   
          saveDataFile();
        } 
      }
      );    
    popup.add(saveItem);

    JMenuItem copyItem = new JMenuItem("Copy table to clipboard");
    copyItem.addActionListener(new ActionListener(){
        @Override
        public void actionPerformed(ActionEvent e) {   
          copyTableToClipboard();
        } 
      }
      );    
    popup.add(copyItem);

    // add column visibility menu items
    JMenu columnVisibility = new JMenu("Show/hide columns:");
    popup.add(columnVisibility);
    int ncols = getModel().getColumnCount();
    for (int i = 0; i < ncols; i++) {
      // Each checkbox keeps its own index for the toggle listener.
      final Integer index = i;
      JCheckBox box = new JCheckBox(getModel().getColumnName(i));
      if (visibleColumns.contains(index))
        box.setSelected(true);
      box.addActionListener(new ActionListener(){
          @Override
          public void actionPerformed(ActionEvent e) {   
            changeColumnVisibility(index);          
          } 
        }
        );    
      columnVisibility.add(box);
    }

    addMouseListener(new MouseAdapter(){
        public void myPopupEvent(MouseEvent e) {
          JTable table =(JTable) e.getSource();
          popup.show(table, e.getX(), e.getY());         
        }

        @Override
        public void mousePressed(MouseEvent e){
          // Platforms differ on whether press or release is the popup trigger, so both are
          // checked.
          if (e.isPopupTrigger()) { //if the event is a pop-up trigger
            myPopupEvent(e);
          }   	
        }

        @Override
        public void mouseReleased(MouseEvent e){
          if (e.isPopupTrigger()) { //if the event is a pop-up trigger
            myPopupEvent(e);
          }   
        }
      }
      );
  }
  
  protected void initColumns() {
    int ncols = getColumnModel().getColumnCount();
    for (int index = 0; index < ncols; index++) {
      TableColumn column = getColumnModel().getColumn(index);
      // Visible columns start at 250 wide and can be resized between 15 and 2500; hidden ones are
      // pinned to width 0.
      if (visibleColumns.contains(index)) {
        // column is visible and resizable
        int width = 250;
        column.setMinWidth(15);
        column.setMaxWidth(2500);
        column.setWidth(width);
        column.setPreferredWidth(width);
        doLayout(); 
      } else {
        // column is not visible => resize to 0
        column.setMinWidth(0);
        column.setMaxWidth(0);
        column.setWidth(0);
        column.setPreferredWidth(0);
        doLayout(); 
      }
    }
  }

  /**
   * Flips one column between hidden (width 0) and visible (width 250) and keeps visibleColumns in
   * step.
   */
  protected void changeColumnVisibility(Integer index) {
    // index is the model's; the column may have been dragged to another place in the view
    TableColumn column = getColumnModel().getColumn(convertColumnIndexToView(index));
    if (visibleColumns.contains(index)) {
      // column is visible, make invisible
      visibleColumns.remove(index);
      // and resize to 0
      column.setMinWidth(0);
      column.setMaxWidth(0);
      column.setWidth(0);
      column.setPreferredWidth(0);
      doLayout(); 
    } else {
      // column is hidden, make visible
      visibleColumns.add(index);
      int width = 250;
      column.setMinWidth(15);
      column.setMaxWidth(2500);
      column.setWidth(width);
      column.setPreferredWidth(width);
      doLayout();  
    }
  }

  /**
   * Runs through the table and copies each cell into a StringBuffer, separated by tabs
   * Result is something that can be pasted into any spreadsheet program
   */
  protected StringBuffer getContentsAsStringBuffer() {      
    StringBuffer sb = new StringBuffer();

    // add header row(s)
    for (int j=0; j < getColumnCount(); j++){
      sb.append(getColumnName(j));
      if (j < getColumnCount() - 1)
        sb.append('\t');
      else {
        sb.append(System.getProperty("line.separator"));
      }
    }

    // add data rows(s)
    for (int i = 0; i < getRowCount(); i++){
      for (int j = 0; j < getColumnCount(); j++) {                
        // A null cell is appended as the text "null".
        sb.append(getValueAt(i,j));
        if (j < getColumnCount() - 1)
          sb.append('\t');
        else {
          sb.append(System.getProperty("line.separator"));
        }
      }
    }
    return sb;
  }

  protected void copyTableToClipboard() {
    StringSelection selection = new StringSelection(new String(getContentsAsStringBuffer()));
    // The selection acts as both contents and clipboard owner.
    getToolkit().getSystemClipboard().setContents(selection, selection);
  }

  protected void saveDataFile() {  
    // fire up a JFileChooser for saving tab-delimited file
    JFileChooser chooser = new JFileChooser();
    String format = "TSV";
    chooser.setMultiSelectionEnabled(false);
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    chooser.setDialogTitle("Select an output file (" + format + " format)");  
    // An open dialog is used to pick the target. An existing file is overwritten.
    int returnVal = chooser.showOpenDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      File outFile = chooser.getSelectedFile();
      StringBuffer sb = getContentsAsStringBuffer();
      PrintWriter out = null;
      try {
        out = new PrintWriter(new FileOutputStream(outFile));
      } catch (FileNotFoundException e1) {
        // If the file cannot be opened, the user is told and nothing is written.
        e1.printStackTrace();
        JOptionPane.showMessageDialog(this, "Cannot write " + outFile + ": " + e1.getMessage());
      }
      if (out != null) {
        out.write(new String(sb));
        if (out.checkError())
          JOptionPane.showMessageDialog(this, "Writing " + outFile + " failed.");
        out.close();
      }
    }   
  }
}
