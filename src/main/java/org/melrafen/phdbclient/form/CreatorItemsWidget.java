/*
 * Holds an ordered list of CreatorItemWidget entries and lays them out in one vertical column.
 * Every add or delete first changes the list and then rebuilds the whole layout from scratch
 * through showComponents. The constructor and clearComponents each leave exactly one blank entry,
 * and on every rebuild the first entry's Delete button is hidden so that entry cannot be removed
 * from the form. getItemsData flattens the non-empty entries into one numbered key map, while
 * getCreatorDatas returns every entry, blank ones included.
 */
package org.melrafen.phdbclient.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.JPanel;

import org.melrafen.phdbclient.modeldb.PostMyModelApi;

public class CreatorItemsWidget extends JPanel {

    /**
     * Display order of the entries; showComponents uses index 0 to pick whose Delete button is
     * hidden.
     */
    private List<CreatorItemWidget> items_;
    private javax.swing.GroupLayout jPanelItemsLayout;

    public CreatorItemsWidget() {
        super();
        items_ = new ArrayList<CreatorItemWidget>();
        addItem(null);
    }

    /**
     * A null argument creates a new entry owned by this panel; the list does not check for
     * duplicates.
     */
    public void addItem(CreatorItemWidget object) {
        if (object == null) {
            object = new CreatorItemWidget(this);
        }
        items_.add(object);
        showComponents(items_);
    }

    private void showComponents(List<CreatorItemWidget> items) {
        // Drops the old children and installs a fresh GroupLayout, since every entry must be
        // placed again whenever the list changes.
        this.removeAll();
        jPanelItemsLayout = new javax.swing.GroupLayout(this);
        this.setLayout(jPanelItemsLayout);
        javax.swing.GroupLayout.ParallelGroup parallelGroupH
                = jPanelItemsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING);
        javax.swing.GroupLayout.SequentialGroup sequentialGroupH
                = jPanelItemsLayout.createSequentialGroup();
        javax.swing.GroupLayout.SequentialGroup sequentialGroupV
                = jPanelItemsLayout.createSequentialGroup();
        // With two or more entries, each is stacked top to bottom at its preferred height and
        // stretched horizontally from 510 pixels preferred up to Short.MAX_VALUE, and a trailing
        // container gap takes up any extra height.
        if (items.size() > 1) {
            for (int j = 0; j < items.size(); j++) {
                if (j == 0) {
                    items.get(j).resetenable();
                }
                parallelGroupH.addComponent(items.get(j), javax.swing.GroupLayout.DEFAULT_SIZE, 510, Short.MAX_VALUE);
                sequentialGroupH.addComponent(items.get(j), javax.swing.GroupLayout.DEFAULT_SIZE, 510, Short.MAX_VALUE);
                sequentialGroupV.addComponent(items.get(j),
                        javax.swing.GroupLayout.PREFERRED_SIZE,
                        javax.swing.GroupLayout.DEFAULT_SIZE,
                        javax.swing.GroupLayout.PREFERRED_SIZE);
            }
            jPanelItemsLayout.setHorizontalGroup(
                    jPanelItemsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                            javax.swing.GroupLayout.Alignment.TRAILING, jPanelItemsLayout.createSequentialGroup().addGroup(
                                    parallelGroupH)));
            jPanelItemsLayout.setVerticalGroup(jPanelItemsLayout.createParallelGroup(
                    javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                    sequentialGroupV.addContainerGap(
                            javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        } else {
            // An empty list returns here with the panel left without children, since removeAll has
            // already run.
            if (items.size() != 1) {
                return;
            }
            // A single entry gets the same sizing, but no trailing container gap below it.
            items.get(0).resetenable();
            parallelGroupH.addComponent(items.get(0), javax.swing.GroupLayout.DEFAULT_SIZE, 510, Short.MAX_VALUE);
            sequentialGroupH.addComponent(items.get(0), javax.swing.GroupLayout.DEFAULT_SIZE, 510, Short.MAX_VALUE);
            sequentialGroupV.addComponent(items.get(0),
                    javax.swing.GroupLayout.PREFERRED_SIZE,
                    javax.swing.GroupLayout.DEFAULT_SIZE,
                    javax.swing.GroupLayout.PREFERRED_SIZE);
            jPanelItemsLayout.setHorizontalGroup(
                    jPanelItemsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                            javax.swing.GroupLayout.Alignment.TRAILING, sequentialGroupH));
            jPanelItemsLayout.setVerticalGroup(
                    jPanelItemsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(sequentialGroupV));
        }
    }

    public void deleteItem(CreatorItemWidget creatorItemWidget) {
        // Removes the first matching entry; an entry not in the list leaves it unchanged, but the
        // layout is still rebuilt.
        items_.remove(creatorItemWidget);
        showComponents(items_);
    }

    /**
     * Numbers only non-empty entries, consecutively, so blanks leave no gaps: entries blank, A, B
     * give keys ending 0 and 1 and creatorNum "2"; with no filled entry the map holds only
     * creatorNum "0".
     */
    public Map<String, String> getItemsData() {
        Map<String, String> creatorsinfoMap = new HashMap<>();
        int item = 0;
        for (int i = 0; i < items_.size(); i++) {
            if (!items_.get(i).isEmpty()) {
                creatorsinfoMap.putAll(items_.get(i).getcreatorinfo(item));
                item++;
            }
        }
        creatorsinfoMap.put("creatorNum", String.valueOf(item));
        return creatorsinfoMap;
    }

    /**
     * Returns a new list, so callers can change it without touching items_, but the entries are
     * the live widgets and their getters read the current field text.
     */
    public List<PostMyModelApi.Dto.ICreatorInformation> getCreatorDatas() {
        List<PostMyModelApi.Dto.ICreatorInformation> datas = new ArrayList<>();
        for (CreatorItemWidget item : items_) {
            datas.add(item);
        }
        return datas;
    }

    /**
     * Leaves one fresh blank entry, and addItem rebuilds the layout around it.
     */
    public void clearComponents() {
        items_.clear();
        addItem(null);
    }
}
