/*
 * Reads comma-separated simulation output into Variable headers, CSVF records or single-column
 * SimLine series, and writes CSVF records back out as CRLF-terminated text. The first line of a
 * file is always the column-name header; every later line is one time step. Readers that take a
 * point_count first call get_step_skip, which rereads the whole file through count_step, and then
 * keep only every stepskip-th data line. translate and convert turn string records into numeric
 * SimStep values for the ISD side.
 */
package org.melrafen.tsdata.simfile.csvf;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.List;

import org.melrafen.tsdata.simfile.PQUtil;
import org.melrafen.tsdata.simfile.SimFile;
import org.melrafen.tsdata.simfile.SimLine;
import org.melrafen.tsdata.simfile.SimStep;
import org.melrafen.tsdata.simfile.Variable;
import org.melrafen.tsdata.simfile.isdf.ISDF;

public final class CsvDealer {

	private static final String lineEnding = "\r\n";

	/**
	 * Only the header line is read; each comma-separated name becomes a Variable whose varidx is
	 * its column position, and column 0 is flagged with set_pqvalue(false). A missing or empty
	 * file gives an empty list, with the IOException only printed.
	 */
	public static List<Variable> read_variables(String url) {
		List<Variable> _name_list = new LinkedList<Variable>();
		try {
			InputStreamReader fr = new InputStreamReader(new FileInputStream(
					url));
			BufferedReader br = new BufferedReader(fr);
			String record_str = null;
			String[] values = null;
			// First line is the variable name
			if ((record_str = br.readLine()) != null) {
				values = record_str.split(",");
				for (int i = 0; i < values.length; i++) {
					Variable var = new Variable(values[i]);
					var.set_varidx(i);
					var.set_sim_type(SimFile.SimType.CSV);
					var.set_sim_file(url);
					_name_list.add(var);
					if (i == 0) {
						var.set_pqvalue(false);
					}
				}
			}
			br.close();
			fr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return _name_list;
	}

	/**
	 * The header fills _name_list and the data rows are thinned by get_step_skip, which reads the
	 * whole file once more to count its lines.
	 */
	public static CSVF read_csv_file(String url, long point_count) {
		long stepskip = get_step_skip(url, point_count);
		CSVF csv = new CSVF(url);
		try {
			InputStreamReader fr = new InputStreamReader(new FileInputStream(
					url));
			BufferedReader br = new BufferedReader(fr);
			String record_str = null;
			String[] values = null;
			// First line is the variable name
			if ((record_str = br.readLine()) != null) {
				values = record_str.split(",");
				for (int i = 0; i < values.length; i++) {
					Variable var = new Variable(values[i]);
					var.set_varidx(i);
					var.set_sim_type(SimFile.SimType.CSV);
					var.set_sim_file(url);
					csv._name_list.add(var);
					if (i == 0) {
						var.set_pqvalue(false);
					}
				}
			}
			// Following lines are the data
			long lineidx = 0;
			while ((record_str = br.readLine()) != null) {
				++lineidx;
				// lineidx counts data lines from 1, so with stepskip 3 the lines numbered 3, 6, 9
				// and so on are kept; for 1000 data rows and point_count 300 that gives 333
				// records, not exactly 300.
				if(lineidx%stepskip!=0){
					continue;
				}
				CSVF.Record record = new CSVF.Record();
				// String.split drops trailing empty fields, so a row ending in commas produces a
				// shorter record.
				values = record_str.split(",");
				for (int i = 0; i < values.length; i++) {
					record.add_value(values[i]);
				}
				csv.add_one_record(record);
			}
			br.close();
			fr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return csv;
	}

	/**
	 * Writes only the records in _record_list, one per line, and overwrites any existing file at
	 * url; the _name_list header is not written.
	 */
	public static void write_csv_file(CSVF csvf, String url) {
		File writeto = new File(url);
		
		try {
			FileWriter fw = new FileWriter(writeto);
			for (CSVF.Record record : csvf._record_list) {
				StringBuilder sb = new StringBuilder();
				for (String str : record._value_list) {
					sb.append(str + ",");
				}
				// Cutting the last character removes the trailing comma; a record needs at least
				// one value, otherwise the end index becomes -1.
				fw.write(sb.toString().substring(0, sb.length() - 1)
						+ lineEnding);
			}
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Treats record 0 as the name row and parses every later record with Double.valueOf, so any
	 * non-numeric cell throws NumberFormatException. The CSVF is cleared afterwards, so the caller
	 * cannot reuse it.
	 */
	public static ISDF translate(CSVF csv) {
		ISDF isdf = new ISDF(null);
		CSVF.Record record = csv.get_one_record(0);
		for (String str : record._value_list) {
			Variable name = new Variable(str);
			isdf.add_name(name);
		}
		for (int i = 1; i < csv._record_list.size(); i++) {
			CSVF.Record row = csv.get_one_record(i);
			SimStep step = new SimStep();
			for (String str : row._value_list) {
				double value = Double.valueOf(str);
				step.add_value(value);
			}
			isdf.add_step(step);
		}
		csv.clear();
		return isdf;
	}

	public static SimStep convert(CSVF.Record row) {
		SimStep step = new SimStep();
		for (String str : row._value_list) {
			double value = Double.valueOf(str);
			step.add_value(value);
		}
		return step;
	}

	public static CSVF translate(ISDF isdf) {
		CSVF csvf = new CSVF(null);
		return csvf;
	}

	public static SimLine read_sim_line(Variable var, long point_count) {
		
		// The step skip is computed before the existence and extension checks, so it reads the
		// file once more through count_step even when this method then returns null.
		long stepskip = get_step_skip(var.get_sim_file(), point_count);
		
		SimLine sl = new SimLine(var);
		sl.set_sim_type(SimFile.SimType.CSV);
		int idx = var.get_varidx();
		File file = new File(var.get_sim_file());
		if (!file.exists()) {
			System.err.println("file not exist:\n" + var.get_sim_file());
			return null;
		}
		if (!file.getAbsolutePath().endsWith(".csv")) {
			System.err.println("file type wrong:\n" + var.get_sim_file());
			return null;
		}
		try {
		
		FileInputStream fs = new FileInputStream(var.get_sim_file());
		FileChannel channel = fs.getChannel();
		// The whole file is loaded into one buffer whose size is the channel size cast to int, so
		// the file must fit in memory and in an int.
		ByteBuffer byteBuffer = ByteBuffer.allocate((int) channel.size());
		while ((channel.read(byteBuffer)) > 0) {
		}
		byte[] filedata = byteBuffer.array();
		 
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
				filedata);
		BufferedInputStream bufferedInputStream = new BufferedInputStream(
				byteArrayInputStream);

		BufferedReader br = new BufferedReader(new InputStreamReader(
				bufferedInputStream));

		
			String record_str = null;
			String[] values = null;
			// First line is the variable name
			long lineidx = 0;
			if ((record_str = br.readLine()) != null && record_str.length() > 0) {
				// Following lines are the data
				while ((record_str = br.readLine()) != null) {
					++lineidx;
					if(lineidx%stepskip!=0){
						continue;
					}
					values = record_str.split(",");
					for (int i = 0; i < values.length; i++) {
						// Only column idx is kept, and empty cells are skipped, so the SimLine can
						// hold fewer values than the sampled rows and its positions need not match
						// row numbers.
						if (i == idx && values[i].length() != 0) {
							double one_step_value = Double
									.parseDouble(values[i]);
							sl.add_one_value(PQUtil
									.precision_round(one_step_value));
						}
					}
				}
			}
			br.close();
			channel.close();
			fs.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sl;
	}

	
	/**
	 * Counts every line and subtracts one for the header; an empty file gives -1, and an
	 * IOException part-way returns the lines read so far minus one.
	 */
	public static long count_step(String url) {
		long count = 0;

		new CSVF(url);
		try {
			InputStreamReader fr = new InputStreamReader(new FileInputStream(
					url));
			BufferedReader br = new BufferedReader(fr);
			while (br.readLine() != null) {
				count++;
			}
			br.close();
			fr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return count - 1;
	}

/**
 * A point_count of 0 disables thinning. Otherwise the skip is the integer quotient of data rows by
 * point_count when there are more rows, for example 1000 / 300 = 3; with 300 or fewer rows every
 * row is kept.
 */
public static long get_step_skip(String fileName_,long point_count) {
			long stepcount = CsvDealer.count_step(fileName_);
			long stepskip = 1L;
			if (point_count == 0) {
				stepskip = 1L;
				return stepskip;
			}
			if (stepcount > point_count) {
				stepskip = stepcount / point_count;
				return stepskip;
			} else {
				stepskip = 1L;
				return stepskip;
			}
	}
}
