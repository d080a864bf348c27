/*
 * Shows the logged-in user's models in a read-only table and keeps it in step with ModelDb request
 * events. A successful REQUEST_USER_AUTH login triggers requestMyModelList, and a logout clears
 * the rows. A finished REQUEST_MY_MODEL_LIST response replaces all rows with the returned model
 * maps. Update is enabled only while a row is selected and ModelDb reports a login, and it opens
 * an UploadWindow for that row; Add opens one for a new registration. initComponents runs before
 * initEvents so the table exists before any listener can fire.
 */
package org.melrafen.phdbclient.form;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.melrafen.phdbclient.modeldb.GetModelListApi;
import org.melrafen.phdbclient.modeldb.GetMyModelListApi;
import org.melrafen.phdbclient.modeldb.LoginApi;
import org.melrafen.phdbclient.modeldb.LogoutApi;
import org.melrafen.phdbclient.modeldb.ModelDb;
import org.melrafen.phdbclient.modeldb.ModelDbConstants;
import org.melrafen.phdbclient.modeldb.Response;

/**
 * Panel listing the models of the logged-in user
 */
public class MyModelsPane extends javax.swing.JPanel implements ModelDbConstants {

  /**
   * Passed as the owner of every UploadWindow this pane opens.
   */
  PHDBClient parent;

  /**
   * JTable sorter
   */
  private TableRowSorter<TableModel> sorter;
  private JScrollPane scl_ModelDatabase;
  private JTable tbl_ModelDatabase;
  private JButton btnupdate;
  private JButton btn_Add;

  public MyModelsPane(PHDBClient parent) {
    this.parent = parent;

    this.initComponents();
    this.initEvents();
  }

  private void initEvents() {
    ModelDb modelDbApi = ModelDb.getInstance();

    modelDbApi.addRequestPropertyChangeListener(REQUEST_MY_MODEL_LIST, new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        String propertyName = evt.getPropertyName();
        Object newValue = evt.getNewValue();
        // The source is cast before the property name is checked, so every event for this request
        // type must come from a GetModelListApi.
        GetModelListApi request = (GetModelListApi) evt.getSource();
        // Acts only when the state becomes DONE, since DONE already excludes STARTED.
        if ("state".equals(propertyName) && (!SwingWorker.StateValue.STARTED.equals(newValue)) && SwingWorker.StateValue.DONE.equals(newValue)) {
          try {
            Response res = request.get();

            int statusCode = res.getStatusCode();
            String msg = res.getMessage();

            // A non-200 status or an "error" message returns silently and leaves the existing rows
            // untouched.
            if (statusCode != 200 || "error".equals(msg)) {
              return;
            }

            GetMyModelListApi.Response response = (GetMyModelListApi.Response) res;

            // Rows are replaced wholesale. Each map supplies id, modelname, phml_version (which
            // fills both the Revision and Web Ver columns), formats and owner, in header order.
            removeAllRows();
            DefaultTableModel tableModel = (DefaultTableModel) tbl_ModelDatabase.getModel();
            ListSelectionModel selectionModel = tbl_ModelDatabase.getSelectionModel();
            for (Map modelInfo : response.getModelList()) {
              tableModel.addRow(new Object[]{modelInfo.get("id"), modelInfo.get("modelname"),
                modelInfo.get("phml_version"),
                modelInfo.get("phml_version"), modelInfo.get("formats"),
                modelInfo.get("owner")});
              selectionModel.clearSelection();
            }
          } catch (InterruptedException ex) {
          } catch (ExecutionException ex) {
            // A failed worker is reported in a dialog, while an interrupted get is ignored.
            showErrorMessage(ex.getMessage(), "ERROR");
            ex.printStackTrace();
          }
        }
      }
    });

    modelDbApi.addRequestPropertyChangeListener(REQUEST_USER_AUTH, new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        String propertyName = evt.getPropertyName();
        Object newValue = evt.getNewValue();

        if ("state".equals(propertyName) && (SwingWorker.StateValue.DONE.equals(newValue))) {
          Object source = evt.getSource();
          // Login and logout are told apart by the source type; any other source is ignored.
          if (source instanceof LoginApi) {
            LoginApi request = (LoginApi) evt.getSource();
            try {
              Response res = request.get();

              int statusCode = res.getStatusCode();
              String msg = res.getMessage();

              // A failed login leaves the table alone. A successful one chains a list request,
              // whose result arrives through the REQUEST_MY_MODEL_LIST listener above.
              if (statusCode != 200 || "error".equals(msg)) {
                return;
              }

              ModelDb.getInstance().requestMyModelList();
            } catch (InterruptedException ex) {

            } catch (ExecutionException ex) {

            }
          } else if (evt.getSource() instanceof LogoutApi) {
            removeAllRows();
          }
        }
      }
    });
  }

  private void initComponents() {
    btnupdate = new JButton();
    scl_ModelDatabase = new JScrollPane();
    tbl_ModelDatabase = new JTable();

    tbl_ModelDatabase.setFont(new Font("Lucida Grande", 0, 14)); // NOI18N
    // Every column reports String and none is editable. Both arrays are indexed by column, so they
    // must stay six long to match the headers.
    tbl_ModelDatabase.setModel(new DefaultTableModel(
            new Object[][]{
            },
            new String[]{
              "DBID", "Name", "Revision", "Web Ver", "Extension", "Owner"
            }) {

              Class[] types = new Class[]{
                java.lang.String.class, java.lang.String.class, java.lang.String.class,
                java.lang.String.class, java.lang.String.class,
                java.lang.String.class
              };
              boolean[] canEdit = new boolean[]{
                false, false, false,
                false, false, false
              };

              @Override
              public Class getColumnClass(int columnIndex) {
                return types[columnIndex];
              }

              @Override
              public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
              }
            });
    tbl_ModelDatabase.setName("modeltable"); // NOI18N
    tbl_ModelDatabase.setRowHeight(21);
    tbl_ModelDatabase.getTableHeader().setReorderingAllowed(false);
    scl_ModelDatabase.setViewportView(tbl_ModelDatabase);
    tbl_ModelDatabase.getColumnModel().getSelectionModel().setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);

    // Columns 3 and 4 get min, preferred and max width 0, which hides them on screen while their
    // values stay in the model. Each column gets its own renderer instance.
    if (tbl_ModelDatabase.getColumnModel().getColumnCount() > 0) {
      tbl_ModelDatabase.getColumnModel().getColumn(0).setMinWidth(1);
      tbl_ModelDatabase.getColumnModel().getColumn(0).setPreferredWidth(75);
      tbl_ModelDatabase.getColumnModel().getColumn(0).setCellRenderer(new ModelDatabaseTableCellRenderer());
      tbl_ModelDatabase.getColumnModel().getColumn(1).setMinWidth(1);
      tbl_ModelDatabase.getColumnModel().getColumn(1).setPreferredWidth(550);
      tbl_ModelDatabase.getColumnModel().getColumn(1).setCellRenderer(new ModelDatabaseTableCellRenderer());
      tbl_ModelDatabase.getColumnModel().getColumn(2).setMinWidth(1);
      tbl_ModelDatabase.getColumnModel().getColumn(2).setPreferredWidth(80);
      tbl_ModelDatabase.getColumnModel().getColumn(2).setCellRenderer(new ModelDatabaseTableCellRenderer());
      tbl_ModelDatabase.getColumnModel().getColumn(3).setMinWidth(0);
      tbl_ModelDatabase.getColumnModel().getColumn(3).setPreferredWidth(0);
      tbl_ModelDatabase.getColumnModel().getColumn(3).setMaxWidth(0);
      tbl_ModelDatabase.getColumnModel().getColumn(3).setCellRenderer(new ModelDatabaseTableCellRenderer());
      tbl_ModelDatabase.getColumnModel().getColumn(4).setMinWidth(0);
      tbl_ModelDatabase.getColumnModel().getColumn(4).setPreferredWidth(0);
      tbl_ModelDatabase.getColumnModel().getColumn(4).setMaxWidth(0);
      tbl_ModelDatabase.getColumnModel().getColumn(4).setCellRenderer(new ModelDatabaseTableCellRenderer());
      tbl_ModelDatabase.getColumnModel().getColumn(5).setMinWidth(1);
      tbl_ModelDatabase.getColumnModel().getColumn(5).setPreferredWidth(30);
      tbl_ModelDatabase.getColumnModel().getColumn(5).setMaxWidth(0);
      tbl_ModelDatabase.getColumnModel().getColumn(5).setCellRenderer(new ModelDatabaseTableCellRenderer());

    }

    // The button is disabled first and re-enabled only once the selection has settled, a row is
    // selected and ModelDb reports a login.
    tbl_ModelDatabase.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent lse) {

        btnupdate.setEnabled(false);

        if (!lse.getValueIsAdjusting() && tbl_ModelDatabase.getSelectedRow() >= 0 && ModelDb.getInstance().isLogined()) {
          btnupdate.setEnabled(true);
        }
        repaint();
      }
    });

    btn_Add = new JButton("Add");
    btn_Add.setName("mymodelpane.button.add");
    btn_Add.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        UploadWindow uploadWindow = new UploadWindow(parent, "Registration");
        uploadWindow.setVisible(true);
      }
    });

    btnupdate.setText("Update");
    btnupdate.setName("btnupdate");
    btnupdate.setEnabled(false);
    btnupdate.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent arg0) {
        updatepage();
      }
    });

    this.setLayout(new BorderLayout(0, 5));
    this.add(scl_ModelDatabase, BorderLayout.CENTER);
    JPanel bottompanel = new JPanel();
    bottompanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 5));
    bottompanel.add(btnupdate);
    bottompanel.add(btn_Add);
    this.add(bottompanel, BorderLayout.SOUTH);
  }

  /**
   * Relies on Update being enabled only with a selected row, so row is at least 0. No row sorter
   * is installed on the table here, so the view row reads the model row directly. For example,
   * name "foo" at revision "3" gives the title "Update [ foo ] rev.3".
   */
  protected void updatepage() {
    int row = tbl_ModelDatabase.getSelectedRow();

    String mid = tbl_ModelDatabase.getValueAt(row, 0).toString();
    String name = tbl_ModelDatabase.getValueAt(row, 1).toString();
    String version = tbl_ModelDatabase.getValueAt(row, 2).toString();

    UploadWindow uploadWindow = new UploadWindow(parent, String.format("Update [ %s ] rev.%s", name, version), mid, version);
    uploadWindow.setVisible(true);
  }

  /**
   * Selects the table row of the model with the given id.
   *
   * @param id
   * @param version
   */
  public void setSelectedRowAt(String id, String version) {
    // A null or empty id selects nothing.
    if (id == null || id.isEmpty()) {
      return;
    }

    // Compares id with the string form of column 0 and selects only the first match; the version
    // argument takes no part. Changing the selection runs the listener that enables Update.
    int rowCount = tbl_ModelDatabase.getRowCount();
    for (int i = 0; i < rowCount; ++i) {
      Object dbId = tbl_ModelDatabase.getValueAt(i, 0);

      if (id.equals(dbId.toString())) {
        tbl_ModelDatabase.getSelectionModel().setSelectionInterval(i, i);
        break;
      }
    }
  }

  /**
   * Setting the background on every call is needed because one renderer component is reused across
   * cells. For a selected cell, the super call paints the table's selection colour instead of this
   * background.
   */
  private class ModelDatabaseTableCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus, int row, int column) {

      // Rows alternate, with even rows white and odd rows light grey; for example, row 3 gives 3 %
      // 2 == 1 and turns grey.
      if (row % 2 == 0) {
        setBackground(Color.white);
      } else if (row % 2 == 1) {
        setBackground(new Color(232, 232, 232));
      }

      // The Name column is left-aligned, column 3 keeps whatever alignment its renderer already
      // has, and every other column is centred.
      if (column == 1) {
        setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
      } else if (column == 1 || column == 3) {
      } else {
        setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
      }

      tbl_ModelDatabase.getSelectedRow();

      return super.getTableCellRendererComponent(table, value, isSelected,
              hasFocus, row, column);
    }
  }

  /**
   * Show a message dialog for error.
   */
  private void showErrorMessage(String msg, String title) {
    JOptionPane.showMessageDialog(this,
            msg,
            title,
            JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Removes all rows in database table.
   */
  public void removeAllRows() {
    // Removes from index 0 until the model is empty, so an empty table is left as is.
    DefaultTableModel model = (DefaultTableModel) tbl_ModelDatabase.getModel();
    while (model.getRowCount() > 0) {
      model.removeRow(0);
    }
  }

  public void resetdatas() {

  }
}
