/*
 * Holds the values read for one variable, either appended one at a time or replaced as a whole
 * list; the type stays null unless set.
 */
package org.melrafen.tsdata.simfile;

import java.util.LinkedList;
import java.util.List;

public final class SimLine {
	SimFile.SimType _sim_type;
	Variable _var;
	private List<Double> _value_line;

	public SimLine(Variable name) {
		this._var = name;
		_value_line = new LinkedList<Double>();
	}

	public Variable get_var() {
		return _var;
	}

	public List<Double> get_value_line() {
		return _value_line;
	}

	public void set_value_line(List<Double> _value_line) {
		this._value_line = _value_line;
	}
	public void add_one_value(double value){
		_value_line.add(value);
	}
	/**
	 * Copies into a new array, so changes to the array do not touch the stored list.
	 */
	public double[] get_value_array(){
		double []arr=new double [_value_line.size()];
		for (int i=0;i<arr.length;i++){
			arr[i]=_value_line.get(i);
		}
		return arr;
	}

	public SimFile.SimType get_sim_type() {
		return _sim_type;
	}

	public void set_sim_type(SimFile.SimType _sim_type) {
		this._sim_type = _sim_type;
	}
	public String toString(){
		return _var+" - contains:"+_value_line.size();
	}
}
