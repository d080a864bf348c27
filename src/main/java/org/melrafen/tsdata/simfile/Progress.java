/*
 * Shares one percentage, clamped to 100, among the registered Swing progress bars; add_bar,
 * add_one_percent and get_percent are synchronized.
 */
package org.melrafen.tsdata.simfile;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JProgressBar;

public class Progress {
	private int percent;
	private List<JProgressBar> _bar_list=new LinkedList<JProgressBar>();
	
	public synchronized void add_bar(JProgressBar progressbar){
		_bar_list.add(progressbar);
	}
	public synchronized void add_one_percent(){
		percent+=1;
		set_percent(percent);
	}
	
	/**
	 * A bar already at 100 is left alone, and clear resets only the counter, not the bars.
	 */
	public void set_percent(int p){
		percent=p;
		if (percent>100)
			percent=100;
		for (JProgressBar bar:_bar_list){
			if (bar.getValue()<100)
				bar.setValue(percent);
		}
	}
	public synchronized int get_percent(){
		return percent;
	}
	
	public void clear(){
		percent=0;
	}
	public List<JProgressBar> get_bar_list() {
		return _bar_list;
	}
	
}
