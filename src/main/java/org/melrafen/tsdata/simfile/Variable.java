/*
 * Splits a record string into the part before its last colon (_mid) and the name after it
 * (_pqname), and carries the file, index and type of one variable.
 */
package org.melrafen.tsdata.simfile;

public final class Variable {
	private String _recordstr;
	private String _pqname;
	private String _mid="";
	private String _fullname;
	private String _sim_file;
	private int _varidx;
	private SimFile.SimType _sim_type;
	private boolean _pqvalue;

	public Variable(String initrecordstr_) {
		_recordstr = initrecordstr_;
		_pqvalue = true;
		// Splits at the last colon, so "a:b:c" gives _mid "a:b" and _pqname "c"; without a colon
		// _mid is empty.
		if (_recordstr.contains(":")) {
			int index_pq = _recordstr.lastIndexOf(":");
			_mid = _recordstr.substring(0, index_pq);
			_pqname = _recordstr.substring(index_pq + 1);
		} else {
			_mid = "";
			_pqname = initrecordstr_;
		}

		_fullname = initrecordstr_;
	}

	public String get_sim_file() {
		return _sim_file;
	}

	public void set_sim_file(String _sim_file) {
		this._sim_file = _sim_file;
	}

	public String get_recordstr() {
		return get_fullname();
	}

	public String get_mid() {
		return _mid;
	}

	public String get_pqname() {
		return _pqname;
	}

	public void set_pqname(String _pqname) {
		this._pqname = _pqname;
	}

	public int get_varidx() {
		return _varidx;
	}

	public void set_varidx(int _varidx) {
		this._varidx = _varidx;
	}

	/**
	 * Calls equals on _sim_file, so it must be set first.
	 */
	public boolean valueEquals(Variable obj) {
		return _sim_file.equals(obj.get_sim_file()) && _varidx == obj._varidx && _pqname.equals(obj._pqname);
	}

	public SimFile.SimType get_sim_type() {
		return _sim_type;
	}

	public void set_sim_type(SimFile.SimType _sim_type) {
		this._sim_type = _sim_type;
	}

	/**
	 * Rebuilds the name from _mid and _pqname rather than the _fullname field, so after
	 * set_pqname("x") a variable read from "a:b" returns "a:x".
	 */
	public String get_fullname() {
		if (_mid.length() > 0)
			return _mid + ":" + _pqname;
		return _pqname;
	}

	public boolean is_pqvalue() {
		return _pqvalue;
	}

	public void set_pqvalue(boolean _pqvalue) {
		this._pqvalue = _pqvalue;
	}

	public static String get_pq_name(String full_name)
	   {
	      	// lastIndexOf gives -1 when there is no colon, so substring(0) returns the whole
	      	// string.
	      	int index_pq=full_name.lastIndexOf(":");
	      	String pqname=full_name.substring(index_pq+1);
	      	return pqname;
	   }
	
	public String toString() {
		return get_pqname();
	}
}
