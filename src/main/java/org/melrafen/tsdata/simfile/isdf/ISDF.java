/*
 * Holds a parsed ISD in memory: its variables, its steps, and separately set counts of variables
 * and rows.
 */
package org.melrafen.tsdata.simfile.isdf;

import java.util.LinkedList;
import java.util.List;

import org.melrafen.tsdata.simfile.SimStep;
import org.melrafen.tsdata.simfile.Variable;

/**
 * An ISD file in memory: its variables and its steps, one double a variable.
 */
public final class ISDF {
	String _file_name;
	long _num_variables;
	long _rows;
	public List<Variable> _name_list = new LinkedList<Variable>();
	public List<SimStep> _step_list = new LinkedList<SimStep>();

	public ISDF(String fileName) {
		_file_name = fileName;
	}

	/**
	 * The counts are stored as given; nothing here ties them to the sizes of _name_list or
	 * _step_list.
	 */
	public void set_num_variables(long num_variables) {
		_num_variables = num_variables;
	}

	public void set_rows(long rows) {
		_rows = rows;
	}

	public void add_name(Variable name) {
		_name_list.add(name);
	}

	public void add_step(SimStep step) {
		_step_list.add(step);
	}
}
