/*
 * Collects the values of one time step and serializes them either as ISD bytes or as a CSV record.
 */
package org.melrafen.tsdata.simfile;

import java.util.LinkedList;
import java.util.List;

import org.melrafen.tsdata.simfile.csvf.CSVF;

public final class SimStep {
	SimFile.SimType _sim_type;
	public List<Double> _value_list = new LinkedList<Double>();

	public void add_value(double one_step_value) {
		_value_list.add(one_step_value);
	}

	/**
	 * Double.valueOf throws NumberFormatException for non-numeric text.
	 */
	public void add_value(String one_step_value) {
		_value_list.add(Double.valueOf(one_step_value));
	}

	public List<Double> get_value_list() {
		return _value_list;
	}

	public byte[] to_bytes() {
		// Each value takes 8 little-endian bytes in list order, so three values give 24 bytes,
		// with value j starting at j * 8.
		byte[] linevalue = new byte[_value_list.size() * 8];
		for (int j = 0; j < _value_list.size(); j++) {
			double d = _value_list.get(j);
			byte[] onevalue = PQUtil.doubleToBytes(d);
			for (int k = 0; k < onevalue.length; k++)
				linevalue[j * 8 + k] = onevalue[k];
		}
		return linevalue;
	}

	public CSVF.Record toRecord() {
		CSVF.Record r = new CSVF.Record();
		for (Double d : _value_list) {
			String str = String.valueOf(d);
			r.add_value(str);
		}
		return r;

	}
}
