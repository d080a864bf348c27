/*
 * Holds a parsed CSV in linked lists: the header's variables in _name_list and one Record of text
 * cells per data row; Record.toStep turns a row into a SimStep.
 */
package org.melrafen.tsdata.simfile.csvf;

import java.util.LinkedList;
import java.util.List;

import org.melrafen.tsdata.simfile.SimStep;
import org.melrafen.tsdata.simfile.Variable;

/**
 * A CSV file in memory: the header's variables and the data rows as text.
 */
public final class CSVF {
	String _url;
	public List<Variable> _name_list = new LinkedList<Variable>();
	public List<Record> _record_list = new LinkedList<Record>();

	public CSVF(String url) {
		_url = url;
	}

	public void add_one_record(Record record) {
		_record_list.add(record);
	}

	public Record get_one_record(int index) {
		// A LinkedList walks to the index, so reading all rows by index takes time that grows with
		// the square of the row count.
		return _record_list.get(index);
	}

	public void clear() {
		// Only the two lists are emptied; _url is kept.
		_name_list.clear();
		_record_list.clear();
	}

	/**
	 * One CSV line, one string a cell.
	 */
	public static class Record {
		public List<String> _value_list = new LinkedList<String>();

		public void add_value(String value) {
			_value_list.add(value);
		}

		/**
		 * A non-numeric cell throws NumberFormatException.
		 */
		public SimStep toStep() {
			SimStep step = new SimStep();
			// Cells are added in list order, so the step's values follow the column order.
			for (String value : _value_list) {
				step.add_value(value);
			}
			return step;
		}
	}
}
