/*
 * A Swing panel that collects one figure's details: an image file picked through a file dialog,
 * plus variable, time step, length, method and simulator text fields, with unit combo boxes for
 * the step and the length. The constructor builds and lays out every control, and the Add and
 * Delete buttons call back into the owning GraphsItemsWidget, which keeps the list of rows.
 * Choosing a file sets mSelectedFile, filepath and label7 together; getFigure, getgraphdata and
 * isEmpty read that state. The same values are exposed two ways: through the IFigureInformation
 * getters and as a numbered key/value map.
 */
package org.melrafen.phdbclient.form;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.melrafen.phdbclient.modeldb.PostMyModelApi;

public class GraphsItemWidget extends javax.swing.JPanel implements PostMyModelApi.Dto.IFigureInformation {
    /**
     * Unit choices shared by both combo boxes. Array order sets the default: a combo box built
     * from an array starts with its first element selected, so each new row shows "yr".
     */
    String[] unit = {"yr", "day", "hr", "min", "s", "ms", "µs", "ns","ps"};
    /**
     * Owning list widget. Add and Delete forward to it, so it must be non-null before a button is
     * pressed.
     */
    GraphsItemsWidget parent;
    /**
     * An empty string means no file has been chosen; getgraphdata relies on this to write its
     * "false" flag.
     */
    private String filepath = "";
    /**
     * Stays null until a file is approved in the dialog; getFigure returns it as is.
     */
    private File mSelectedFile = null;

    public GraphsItemWidget(GraphsItemsWidget owner) {
        parent = owner;
        // Every control field is assigned in initComponents, so no getter can run safely before
        // this call returns.
        initComponents();
    }

    private void initComponents() {
        label1 = new JLabel();
        label2 = new JLabel();
        label3 = new JLabel();
        label4 = new JLabel();
        label5 = new JLabel();
        label6 = new JLabel();
        label7 = new JLabel();
        label8 = new JLabel();
        label9 = new JLabel();
        label10 = new JLabel();
        label11 = new JLabel();
        label12 = new JLabel();
        btnfilechoose = new JButton();
        jtex1 = new JTextField();
        jtex2 = new JTextField();
        jtex3 = new JTextField();
        jtex4 = new JTextField();
        jtex5 = new JTextField();
        // Each combo box gets its own model built from the same unit array, so the two selections
        // are independent.
        combox1 = new JComboBox<>(unit);
        combox2 = new JComboBox<>(unit);
        btnadd = new JButton();
        btndel = new JButton();

        //---- label1 ----
        label1.setText("Figure:");
        label1.setName("label1");

        //---- label2 ----
        label2.setText("Variable:");
        label2.setName("label2");

        //---- label3 ----
        label3.setText("Time Step:");
        label3.setName("label3");

        //---- label4 ----
        label4.setText("Length:");
        label4.setName("label4");

        //---- label5 ----
        label5.setText("Method:");
        label5.setName("label5");

        //---- label6 ----
        label6.setText("Simulator:");
        label6.setName("label6");

        //---- label7 ----
        label7.setText("no file selected");
        // isEmpty compares against this exact placeholder text, so changing it here means changing
        // it there too.
        label7.setName("label7");

        //---- label8 ----
        label8.setText("e.g.) v,text");
        label8.setName("label8");

        //---- label9 ----
        label9.setText("e.g.) 0.001ms");
        label9.setName("label9");

        //---- label10 ----
        label10.setText("e.g.) 1000ms");
        label10.setName("label10");

        //---- label11 ----
        label11.setText("e.g.) 4-th Runge-Kutta");
        label11.setName("label11");

        //---- label12 ----
        label12.setText("e.g.) Flint1.0 beta2");
        label12.setName("label12");

        //---- btnfilechoose ----
        btnfilechoose.setText("Choose File");
        btnfilechoose.setName("btnfilechoose");
        // The button listeners only delegate; the work happens in choosefile, addItem and delItem.
        btnfilechoose.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                choosefile();
            }
        });

        //---- btnadd ----
        btnadd.setText("Add");
        btnadd.setName("btnadd");
        // Add asks the parent for a fresh blank row; it does not copy this row's values.
        btnadd.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                addItem();
            }
        });
        //---- btndel ----
        btndel.setText("Delete");
        btndel.setName("btndel");
        btndel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                delItem();
            }
        });

        jtex1.setName("jtex1");

        jtex2.setName("jtex2");

        jtex3.setName("jtex3");

        jtex4.setName("jtex4");

        jtex5.setName("jtex5");

        combox1.setName("combox1");

        combox2.setName("combox2");


        JPanel jPanel1 = new JPanel();
        // A rounded one-pixel line border with an empty title frames the field block.
        jPanel1.setBorder(BorderFactory.createTitledBorder(new LineBorder(null, 1, true), "", 0, 0,
                           new Font("MS UI Gothic", Font.PLAIN, 12), null));
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);


        // spacef is the gap before the label column and spaces is the fixed text-field width.
        // macOS gets 24 and 150; every other os.name value gets 17 and 165.
        int spacef = 0;
        int spaces = 0;

        String os = System.getProperty("os.name").toLowerCase();
        if (os.indexOf("win") >= 0){
                spacef = 17;
                spaces = 165;
        }else if(os.indexOf("mac") >= 0){
            spacef = 24;
            spaces = 150;
        }else{
            spacef = 17;
            spaces = 165;
        }

        // Columns run left to right: right-aligned labels, then inputs with optional units, then
        // example hints, with gaps of 5 and a final 10.
        GroupLayout.SequentialGroup hgroup = jPanel1Layout.createSequentialGroup();
        hgroup.addGap(spacef);
        hgroup.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addComponent(label1)
                        .addComponent(label2)
                        .addComponent(label3)
                        .addComponent(label4)
                        .addComponent(label5)
                        .addComponent(label6));

        hgroup.addGap(5);
        // The -2 arguments are GroupLayout.PREFERRED_SIZE as minimum and maximum, which pins each
        // field at its preferred size. Text fields are fixed at spaces wide, for example 165 on
        // Windows, and combo boxes at 75.
        hgroup.addGroup(jPanel1Layout.createParallelGroup()
                        .addGroup(jPanel1Layout.createSequentialGroup()
                            .addComponent(btnfilechoose).addComponent(label7))
                        .addGap(5)
                        .addGroup(jPanel1Layout.createParallelGroup()
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(jtex1,-2,spaces,-2)
                                    .addComponent(jtex2,-2,spaces,-2)
                                    .addComponent(jtex3,-2,spaces,-2)
                                    .addComponent(jtex4,-2,spaces,-2)
                                    .addComponent(jtex5,-2,spaces,-2))
                                .addGap(5)
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(combox1,-2,75,-2)
                                    .addComponent(combox2,-2,75,-2)))));
        hgroup.addGap(5);
        hgroup.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(label8)
                        .addComponent(label9)
                        .addComponent(label10)
                        .addComponent(label11)
                        .addComponent(label12)
                        );
        hgroup.addGap(10);
        jPanel1Layout.setHorizontalGroup(hgroup);

        // Each row is a CENTER-aligned parallel group that pairs a label with its input and hint.
        // The time step row also holds combox1, and the length row holds combox2, which is how
        // each unit lines up with its field.
        GroupLayout.SequentialGroup vGroup = jPanel1Layout.createSequentialGroup();
        vGroup.addGap(10);

        vGroup.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(label1)
                        .addComponent(btnfilechoose).addComponent(label7));

        vGroup.addGap(5);
        vGroup.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(label2)
                        .addComponent(jtex1)
                        .addComponent(label8));
        vGroup.addGap(5);
        vGroup.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(label3)
                        .addComponent(jtex2)
                        .addComponent(combox1)
                        .addComponent(label9));

        vGroup.addGap(5);
        vGroup.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(label4)
                        .addComponent(jtex3)
                        .addComponent(combox2)
                        .addComponent(label10)
                        );
        vGroup.addGap(5);
        vGroup.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(label5)
                        .addComponent(jtex4)
                        .addComponent(label11)
                        );
        vGroup.addGap(5);
        vGroup.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(label6)
                        .addComponent(jtex5)
                        .addComponent(label12)
                        );
        vGroup.addGap(5);
        jPanel1Layout.setVerticalGroup(vGroup);


        // The outer layout stacks the bordered panel above a row holding Add and Delete, with
        // 10-pixel margins.
        GroupLayout Layout = new GroupLayout(this);
        setLayout(Layout);

        GroupLayout.SequentialGroup outerHGroup = Layout.createSequentialGroup();
        outerHGroup.addGap(10);

        outerHGroup.addGroup(Layout.createParallelGroup()
                        .addComponent(jPanel1)
                        .addGap(5)
                        .addGroup(Layout.createSequentialGroup()
                                .addComponent(btnadd).addComponent(btndel)));
        outerHGroup.addGap(10);

        Layout.setHorizontalGroup(outerHGroup);

        GroupLayout.SequentialGroup outerVGroup = Layout.createSequentialGroup();
        outerVGroup.addGap(10);
        outerVGroup.addComponent(jPanel1);
        outerVGroup.addGap(10);
        outerVGroup.addGroup(Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(btnadd).addComponent(btndel));
        Layout.setVerticalGroup(outerVGroup);
    }

    /**
     * A cancelled dialog returns null and leaves any earlier selection intact. Otherwise the File,
     * its full path and its displayed name are all updated together.
     */
    protected void choosefile() {
        File file = openfile();
        if (file == null) {
            return;
        }
        String filename = file.getName();
        mSelectedFile = file;
        filepath = file.getPath();
        label7.setText(filename);

    }

    /**
     * Returns the chosen file, or null when the dialog is not approved. A new chooser is built on
     * each call, so no directory is remembered between calls.
     */
    private File openfile() {
        File file = null;
        JFileChooser filechooser = new JFileChooser();
        filechooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // Each entry is a description followed by comma-separated extensions. Splitting
        // "jpg,jpeg,png,gif,bmp" gives five extensions for one filter.
        List<String[]> extensionInfo = new ArrayList<String[]>();
        String[] ext1 = new String[]{"Image files", "jpg,jpeg,png,gif,bmp"};
        extensionInfo.add(ext1);
        filechooser.setDialogTitle("Select\u00a0Graph File");

        for (String[] extInfo : extensionInfo) {
            FileNameExtensionFilter filter = new FileNameExtensionFilter(
                    extInfo[0], extInfo[1].split(","));
            // addChoosableFileFilter adds the image filter next to the chooser's default
            // accept-all filter rather than replacing it.
            filechooser.addChoosableFileFilter(filter);
        }

        // The dialog is modal and centred on this panel; flag holds the approve, cancel or error
        // result.
        int flag = filechooser.showOpenDialog(this);
        if (flag == JFileChooser.APPROVE_OPTION) {
            file = filechooser.getSelectedFile();
        }

        return file;
    }

    /**
     * The parent removes this exact instance from its list and rebuilds its layout.
     */
    protected void delItem() {
        parent.deleteItem(this);
    }

    protected void addItem() {
        parent.addItem(null);
    }

    /**
     * Each key gets num appended, so row 2 yields keys such as "variableupdateUpload2". The flag
     * key is "true" only when a file path is set. Unit selections are stored as their displayed
     * strings.
     */
    public Map<String, String> getgraphdata(int num) {
        String numstr = String.valueOf(num);
        Map<String, String> itemdata = new HashMap<>();
        if(!(filepath.equals(""))){
            itemdata.put("haddvalueupdateUpload"+numstr , "true");
        }else{
            itemdata.put("haddvalueupdateUpload"+numstr , "false");
        }
        itemdata.put("xmlloadimageupdateUpload"+numstr , filepath);
        itemdata.put("variableupdateUpload"+numstr , jtex1.getText());
        itemdata.put("timestepupdateUpload"+numstr , jtex2.getText());
        itemdata.put("timeselectupdateUpload"+numstr , combox1.getSelectedItem().toString());
        itemdata.put("lengthupdateUpload"+numstr , jtex3.getText());
        itemdata.put("lengthselectupdateUpload"+numstr , combox2.getSelectedItem().toString());
        itemdata.put("methodhtupdateUpload"+numstr , jtex4.getText());
        itemdata.put("simulatorupdateUpload"+numstr , jtex5.getText());

        return itemdata;
    }

    /**
     * Hides Delete. The parent calls this on whichever row is first, so the first row cannot be
     * removed.
     */
    public void resetenable() {
        btndel.setVisible(false);
    }


    @Override
    public File getFigure() {
        return mSelectedFile;
    }

    @Override
    public String getVariable() {
        return jtex1.getText();
    }

    @Override
    public String getTimeStep() {
        return jtex2.getText();
    }

    /**
     * Returns an empty string rather than null when the combo box has no selection.
     */
    @Override
    public String getTimeUnit() {
        Object v = combox1.getSelectedItem();
        if (v == null) {
            return "";
        }
        return combox1.getSelectedItem().toString();
    }

    @Override
    public String getTimeLength() {
        return jtex3.getText();
    }

    @Override
    public String getTimeLengthUnit() {
        Object v = combox2.getSelectedItem();
        if (v == null) {
            return "";
        }
        return v.toString();
    }

    @Override
    public String getSimulationMethod() {
        return jtex4.getText();
    }

    @Override
    public String getSimulatorName() {
        return jtex5.getText();
    }

    /**
     * True only when no file has been chosen and all five text fields are empty. The unit combo
     * boxes are ignored, and whitespace counts as content.
     */
    @Override
    public boolean isEmpty() {
        return (label7.getText().equals("no file selected") && jtex1.getText().isEmpty() && jtex2.getText().isEmpty()
                && jtex3.getText().isEmpty() && jtex4.getText().isEmpty() && jtex5.getText().isEmpty());
    }


    /**
     * Control fields, all assigned in initComponents.
     */
    private JLabel label1;
    private JLabel label2;
    private JLabel label3;
    private JLabel label4;
    private JLabel label5;
    private JLabel label6;
    private JLabel label7;
    private JLabel label8;
    private JLabel label9;
    private JLabel label10;
    private JLabel label11;
    private JLabel label12;

    private JButton btnfilechoose;

    private JTextField jtex1;
    private JTextField jtex2;
    private JTextField jtex3;
    private JTextField jtex4;
    private JTextField jtex5;
    /**
     * Raw JComboBox types that hold the unit strings.
     */
    private JComboBox combox1;
    private JComboBox combox2;
    private JButton btnadd;
    private JButton btndel;
}
