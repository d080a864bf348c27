/*
 * A Swing panel that holds an ordered list of GraphsItemWidget rows, stacked vertically and
 * starting with one blank row. Each add or delete, including those requested by a row's own
 * buttons, rebuilds the whole GroupLayout. getItemsData merges the maps of the non-empty rows
 * under consecutive numbers, while getFigureDatas returns every row.
 */
package org.melrafen.phdbclient.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.JPanel;

import org.melrafen.phdbclient.modeldb.PostMyModelApi;

public class GraphsItemsWidget extends javax.swing.JPanel {

    /**
     * List order is both the display order and the numbering order used by getItemsData.
     */
    private List<GraphsItemWidget> items_;
    private GroupLayout jPanelItemsLayout;

    public GraphsItemsWidget() {
        items_ = new ArrayList<GraphsItemWidget>();
        // Guarantees one blank row at startup.
        addItem(null);
    }

    /**
     * A null argument creates a new row owned by this panel. The row is appended last and the
     * layout is rebuilt.
     */
    public void addItem(GraphsItemWidget object) {
        if (object == null) {
            object = new GraphsItemWidget(this);
        }
        items_.add(object);
        showComponents(items_);

    }

    /**
     * removeAll followed by a new GroupLayout drops the previous arrangement. Rows prefer width
     * 510 and can stretch, and stay at their preferred height. With several rows, a trailing
     * stretchable gap keeps them packed at the top. With no rows, the method returns with the
     * panel left empty.
     */
    private void showComponents(List<GraphsItemWidget> items) {
        removeAll();
        jPanelItemsLayout = new GroupLayout(this);
        setLayout(jPanelItemsLayout);

        GroupLayout.ParallelGroup parallelGroupH = jPanelItemsLayout
                .createParallelGroup(GroupLayout.Alignment.LEADING);
        GroupLayout.SequentialGroup sequentialGroupH = jPanelItemsLayout.createSequentialGroup();
        GroupLayout.SequentialGroup sequentialGroupV = jPanelItemsLayout.createSequentialGroup();

        if (items.size() > 1) {
            for (int j = 0; j < items.size(); j++) {
                // Row 0 always loses its Delete button. A row that moves to the front after a
                // deletion is hidden here too.
                if (j == 0) {
                    items.get(j).resetenable();
                }
                parallelGroupH.addComponent(items.get(j), GroupLayout.DEFAULT_SIZE, 510, Short.MAX_VALUE);
                sequentialGroupH.addComponent(items.get(j), GroupLayout.DEFAULT_SIZE, 510, Short.MAX_VALUE);
                sequentialGroupV.addComponent(items.get(j), GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                        GroupLayout.PREFERRED_SIZE);
            }
            jPanelItemsLayout
                    .setHorizontalGroup(jPanelItemsLayout
                            .createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                                    GroupLayout.Alignment.TRAILING,
                                    jPanelItemsLayout.createSequentialGroup().addGroup(parallelGroupH)));
            jPanelItemsLayout.setVerticalGroup(
                    jPanelItemsLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                            sequentialGroupV.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        } else if(items.size() == 1) {
            items.get(0).resetenable();
            parallelGroupH.addComponent(items.get(0), GroupLayout.DEFAULT_SIZE, 510, Short.MAX_VALUE);
            sequentialGroupH.addComponent(items.get(0), GroupLayout.DEFAULT_SIZE, 510, Short.MAX_VALUE);
            sequentialGroupV.addComponent(items.get(0), GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                    GroupLayout.PREFERRED_SIZE);

            jPanelItemsLayout
                    .setHorizontalGroup(jPanelItemsLayout
                            .createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                                    GroupLayout.Alignment.TRAILING, sequentialGroupH));

            jPanelItemsLayout.setVerticalGroup(jPanelItemsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(sequentialGroupV));
        }else{
            return;
        }
    }

    /**
     * JPanel does not override equals, so removal is by identity and drops exactly the calling
     * row.
     */
    public void deleteItem(GraphsItemWidget graphsItemWidget) {
        items_.remove(graphsItemWidget);
        showComponents(items_);

    }

    /**
     * The counter advances only for non-empty rows, so numbers stay dense: filled, empty, filled
     * gives suffixes 0 and 1.
     */
    public Map<String, String> getItemsData(){
        Map<String, String> graphsinfoMap = new HashMap<String, String>();
        int item = 0;
        for(int i = 0; i < items_.size(); i++){
            if(!items_.get(i).isEmpty()){
                graphsinfoMap.putAll(items_.get(i).getgraphdata(item));
                item++;
            }
        }
        // After the decrement, updateUploadNum holds the last index, not a count. Two filled rows
        // give "1", and none gives "-1".
        item--;
        graphsinfoMap.put("updateUploadNum" , String.valueOf(item));

        return graphsinfoMap;
    }

    /**
     * Unlike getItemsData, empty rows are included; callers can filter them with isEmpty.
     */
    public List<PostMyModelApi.Dto.IFigureInformation> getFigureDatas() {
        List<PostMyModelApi.Dto.IFigureInformation> datas = new ArrayList<>();
        for (int i = 0; i < items_.size(); i++) {
            datas.add(items_.get(i));
        }
        return datas;
    }

    /**
     * Discards all rows and rebuilds with a single blank one, so the panel is never left empty.
     */
    public void clearComponents() {
        items_.clear();
        addItem(null);
    }


}
