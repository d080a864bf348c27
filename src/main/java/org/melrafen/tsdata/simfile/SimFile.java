/*
 * Represents one simulation file on disk, picking ISD or CSV handling from the path's ending and
 * loading its variables once in the constructor. read_sim_line later hands a variable to the
 * matching dealer class to read its values.
 */
package org.melrafen.tsdata.simfile;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.melrafen.tsdata.simfile.csvf.CsvDealer;
import org.melrafen.tsdata.simfile.isdf.IsdDealer;

public final class SimFile extends File {
	public enum SimType {
		ISD, CSV
	}

	private String _sim_id;
	private String _sim_name = "";
	private SimType _sim_type;
	private List<Variable> _variable_list;
	

	public SimFile(String pathname) {
		super(pathname);
		System.out.println("path name:"+pathname);
		// Matching is case-sensitive; any other ending leaves the type and the variable list null,
		// and get_variable_list then returns a new empty list.
		if (getAbsolutePath().endsWith(".isd")) {
			_sim_type = SimType.ISD;
			this._variable_list=IsdDealer.read_variables(getAbsolutePath());
		} else if (getAbsolutePath().endsWith(".csv")) {
			_sim_type = SimType.CSV;
			this._variable_list=CsvDealer.read_variables ( getAbsolutePath());
		}//end if else
		System.out.println("_variable_list size:"+get_variable_list().size());
	}//end constructor

	public String get_sim_id() {
		return _sim_id;
	}

	public void set_sim_id(String _sim_id) {
		this._sim_id = _sim_id;
	}

	public String get_sim_name() {
		return _sim_name;
	}

	public void set_sim_name(String _sim_name) {
		this._sim_name = _sim_name;
	}

	/**
	 * Takes the first variable as the time axis; with no variables, get(0) throws
	 * IndexOutOfBoundsException.
	 */
	public Variable get_time_variable(){
		return get_variable_list().get(0);		
	}
	
	public Variable get_variable_with_varname(String varname) {
		if (_variable_list != null)
			for (Variable var : _variable_list) {
				if (var.get_pqname().equals(varname))
					return var;
			}
		return null;
	}
	public Variable get_variable_with_fullname(String varfullname) {
		if (_variable_list != null)
			for (Variable var : _variable_list) {
				if (var.get_fullname().equals(varfullname))
					return var;
			}
		return null;
	}

	/**
	 * Returns null when the type is neither CSV nor ISD.
	 */
	public SimLine read_sim_line(Variable var,long point_count) {
		SimLine simline = null;
		if (get_sim_type() == SimType.CSV)
			simline=CsvDealer.read_sim_line(var, point_count);
		else if (get_sim_type() == SimType.ISD) {
			simline=IsdDealer.read_sim_line(var, point_count);
		}
		return simline;
	}

	public List<Variable> get_variable_list() {
		if (_variable_list==null)
			return new LinkedList<Variable>();
		return _variable_list;
	}

	public SimType get_sim_type() {
		return _sim_type;
	}

	public void set_sim_type(SimType _sim_type) {
		this._sim_type = _sim_type;
	}
	/**
	 * Prefers the display name when one was set, otherwise the file's base name.
	 */
	public String toString() {
		if (get_sim_name().length()!=0)
			return _sim_name;
		return getName();
	}

}
