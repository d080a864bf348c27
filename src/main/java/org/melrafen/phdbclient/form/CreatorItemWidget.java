/*
 * One creator entry form: three labeled text fields for name, organization and email inside a
 * bordered inner panel, with Add and Delete buttons below it. The buttons do not change anything
 * themselves but pass the request to the owning CreatorItemsWidget, which appends a new blank
 * entry or removes this one and then rebuilds its layout. The field text is read back either as a
 * numbered key map through getcreatorinfo or through the ICreatorInformation getters, and isEmpty
 * lets the owner skip entries the user left blank.
 */
package org.melrafen.phdbclient.form;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import org.melrafen.phdbclient.modeldb.PostMyModelApi;

public class CreatorItemWidget extends JPanel implements PostMyModelApi.Dto.ICreatorInformation {

    /**
     * Owner that receives every add and delete request; it must be non-null, or pressing either
     * button throws NullPointerException.
     */
    CreatorItemsWidget parent;

    List<String> creatorinfo;

    private JLabel label1;
    private JLabel label2;
    private JLabel label3;
    /**
     * text1, text2 and text3 hold name, organization and email in that order; every getter and
     * getcreatorinfo read their current text on each call rather than keeping a copy.
     */
    private JTextField text1;
    private JTextField text2;
    private JTextField text3;
    private JButton btnadd;
    private JButton btndel;

    public CreatorItemWidget(CreatorItemsWidget parent_) {

        super();
        parent = parent_;
        creatorinfo = new ArrayList<String>();
        this.initComponents();
    }

    private void initComponents() {

        label1 = new JLabel();
        label2 = new JLabel();
        label3 = new JLabel();
        text1 = new JTextField();
        text2 = new JTextField();
        text3 = new JTextField();
        btnadd = new JButton();
        btndel = new JButton();

        label1.setText("Name:");
        label1.setName("label1"); // NOI18N

        label2.setText("Organization:");
        label2.setName("label2"); // NOI18N

        label3.setText("Email:");
        label3.setName("label3"); // NOI18N

        text1.setName("text1"); // NOI18N

        text2.setName("text2"); // NOI18N

        text3.setName("text3"); // NOI18N

        btnadd.setText("Add");
        btnadd.setName("btnadd"); // NOI18N
        // Add always asks the owner for a new blank entry at the end of its list, not right after
        // this entry.
        btnadd.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        addItem();
                    }
                });

        btndel.setText("Delete");
        btndel.setName("btndel"); // NOI18N
        // Delete removes this entry from the owner's list; the owner hides the first entry's
        // Delete button, so the form can never delete its way down to zero entries.
        btndel.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        deleteItem();
                    }
                });

        // The inner panel frames the three rows with a rounded one-pixel line border and an empty
        // title.
        JPanel jPanel1 = new JPanel();
        jPanel1.setBorder(BorderFactory.createTitledBorder(
                new LineBorder(null, 1, true),
                "",
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION,
                new Font("MS UI Gothic", 0, 12), null));

        GroupLayout Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(Layout);

        // Horizontal: labels right-aligned in one column, fields in a second column fixed at 385
        // pixels because minimum and maximum are both the preferred size, with 5-pixel gaps
        // before, between and after.
        javax.swing.GroupLayout.SequentialGroup hgroup = Layout.createSequentialGroup();
        hgroup.addGap(5);
        hgroup.addGroup(Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                .addComponent(label1)
                .addComponent(label2)
                .addComponent(label3));
        hgroup.addGap(5);
        hgroup.addGroup(Layout.createParallelGroup()
                .addComponent(text1, javax.swing.GroupLayout.PREFERRED_SIZE, 385, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(text2, javax.swing.GroupLayout.PREFERRED_SIZE, 385, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(text3, javax.swing.GroupLayout.PREFERRED_SIZE, 385, javax.swing.GroupLayout.PREFERRED_SIZE));
        hgroup.addGap(5);
        Layout.setHorizontalGroup(hgroup);

        // Vertical: three rows, each label centred against its field, with 10 pixels above the
        // first row and below the last and 5 between rows.
        javax.swing.GroupLayout.SequentialGroup vGroup = Layout.createSequentialGroup();
        vGroup.addGap(10);
        vGroup.addGroup(Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                .addComponent(label1)
                .addComponent(text1));
        vGroup.addGap(5);
        vGroup.addGroup(Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                .addComponent(label2)
                .addComponent(text2));
        vGroup.addGap(5);
        vGroup.addGroup(Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                .addComponent(label3)
                .addComponent(text3));
        vGroup.addGap(10);
        Layout.setVerticalGroup(vGroup);

        // The outer layout puts the bordered panel above the button row, with 10-pixel side
        // margins and a 10-pixel gap before the buttons.
        GroupLayout Layout_ = new GroupLayout(this);
        this.setLayout(Layout_);

        javax.swing.GroupLayout.SequentialGroup hgroup_ = Layout_.createSequentialGroup();
        hgroup_.addGap(10);
        hgroup_.addGroup(Layout_.createParallelGroup()
                .addComponent(jPanel1)
                .addGap(5)
                .addGroup(Layout_.createSequentialGroup()
                        .addComponent(btnadd)
                        .addComponent(btndel)));
        hgroup_.addGap(10);
        Layout_.setHorizontalGroup(hgroup_);

        javax.swing.GroupLayout.SequentialGroup vGroup_ = Layout_.createSequentialGroup();
        vGroup_.addGap(10);
        vGroup_.addComponent(jPanel1);
        vGroup_.addGap(10);
        vGroup_.addGroup(Layout_.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(btnadd)
                .addComponent(btndel));
        Layout_.setVerticalGroup(vGroup_);
    }

    protected void deleteItem() {
        parent.deleteItem(this);
    }

    protected void addItem() {
        parent.addItem(null);
    }

    /**
     * Keys get num as a suffix so the owner can merge several entries into one map without
     * collisions: num 2 gives nameCreator2, affiliation2 and textareadescr2, the last holding the
     * email field.
     */
    public Map<String, String> getcreatorinfo(int num) {
        String numstr = String.valueOf(num);
        Map<String, String> itemdata = new HashMap<>();
        itemdata.put("nameCreator" + numstr, text1.getText());
        itemdata.put("affiliation" + numstr, text2.getText());
        itemdata.put("textareadescr" + numstr, text3.getText());
        return itemdata;
    }

    /**
     * Hides the Delete button rather than disabling it; nothing in this class makes it visible
     * again.
     */
    public void resetenable() {
        btndel.setVisible(false);
    }

    @Override
    public String getCreatorName() {
        return text1.getText();
    }

    @Override
    public String getOrganization() {
        return text2.getText();
    }

    @Override
    public String getEmail() {
        return text3.getText();
    }

    /**
     * True only when all three fields are empty strings; whitespace counts as content, so a field
     * holding only a space makes the entry non-empty.
     */
    @Override
    public boolean isEmpty() {
        boolean conditions = text1.getText().isEmpty()
                && text2.getText().isEmpty()
                && text3.getText().isEmpty();
        return conditions;
    }
}
