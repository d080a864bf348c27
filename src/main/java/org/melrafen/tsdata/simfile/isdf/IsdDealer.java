/*
 * Reads and writes the binary ISD layout: 8 skipped bytes, a 20-byte timestamp, four ints
 * (variable count and the byte sizes of the comment, descriptions and units), the comment,
 * length-prefixed variable names, the units, and then rows of 8-byte doubles, one per variable.
 * Each reader walks the header in that order, and every length passes through check_length before
 * it sizes an array. Every reader then works out the row count from the file length. Sampled
 * readers call get_step_skip, which reads the header once more through count_step. merge_isd_file
 * combines the read and write paths to append columns to an existing file.
 */
package org.melrafen.tsdata.simfile.isdf;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.melrafen.tsdata.simfile.PQUtil;
import org.melrafen.tsdata.simfile.Progress;
import org.melrafen.tsdata.simfile.SimFile;
import org.melrafen.tsdata.simfile.SimLine;
import org.melrafen.tsdata.simfile.SimStep;
import org.melrafen.tsdata.simfile.Variable;

public final class IsdDealer {
	
	/**
	 * Walks the header only to find the size of the data area, then returns how many whole rows of
	 * num_variables doubles fit in it. A missing file or a zero variable count gives 0.
	 */
	public static long count_step(String fileName_) {
		long stepcount = 0;
		File file = new File(fileName_);
		if (!file.exists()) {
			System.err.println("file not exist:\n" + fileName_);
			return 0;
		}
		ISDF isdf = new ISDF(fileName_);

		long filelength = file.length();

		FileInputStream in;
		DataInputStream dis;
		try {
			in = new FileInputStream(file);
			dis = new DataInputStream(in);

			// The 8 bytes skipped here and the 20 timestamp bytes, followed by the four 4-byte
			// ints, make up the 44 fixed bytes subtracted below.
			dis.skip(8);
			byte[] tsb = new byte[20];

			dis.read(tsb, 0, 20);

			long num_variables = check_length(PQUtil.readInt(dis), filelength);
			isdf.set_num_variables(num_variables);
			long num_bytes_comment = check_length(PQUtil.readInt(dis), filelength);
			long num_bytes_descs = check_length(PQUtil.readInt(dis), filelength);
			long num_bytes_units = check_length(PQUtil.readInt(dis), filelength);
			if (num_bytes_comment != 0) {
				byte[] commentbytes = new byte[(int) num_bytes_comment];
				dis.readFully(commentbytes);
			}

			if (num_bytes_descs != 0) {
				for (long i = 0; i < num_variables; i++) {
					long length_of_the_name = check_length(PQUtil.readInt(dis), filelength);
					byte[] name_itself = new byte[(int) length_of_the_name];
					dis.read(name_itself, 0, (int) length_of_the_name);

				}
			}
			if (num_bytes_units != 0) {
				byte[] unitsbytes = new byte[(int) num_bytes_units];
				dis.readFully(unitsbytes);
			}

			// For example, 3 variables with no comment, descriptions or units in a 284-byte file
			// leave 240 bytes, and 240 / 24 gives 10 rows; any partial row at the end is ignored
			// by the integer division.
			long length_of_the_rest = filelength - 44 - num_bytes_comment
					- num_bytes_descs - num_bytes_units;
			stepcount = num_variables == 0 ? 0 : length_of_the_rest / (num_variables * 8);
			if (in != null) {
				in.close();
			}
			if (dis != null) {
				dis.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return stepcount;
	}

	/**
	 * Parses the 20 timestamp bytes as a UTC time in the form yyyy-MM-ddTHH:mm:ssZ and reformats
	 * them in the JVM's default time zone. A missing file gives null; a read or parse failure is
	 * printed, and the method then returns an empty string.
	 */
	public static String get_data(String fileName_) {
		String result = "";
		File file = new File(fileName_);
		if (!file.exists()) {
			System.err.println("file not exist:\n" + fileName_);
			return null;
		}
		new ISDF(fileName_);

		file.length();

		FileInputStream in;
		DataInputStream dis;
		try {
			in = new FileInputStream(file);
			dis = new DataInputStream(in);

			dis.skip(8);
			byte[] tsb = new byte[20];

			dis.read(tsb, 0, 20);

			String dateString = new String(tsb, "UTF-8");
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss'Z'");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = sdf.parse(dateString);
			SimpleDateFormat localFormater = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			localFormater.setTimeZone(TimeZone.getDefault());
			result = localFormater.format(date);
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Builds a full ISDF with names and sampled steps. Rows that are not kept are still read value
	 * by value, so the stream stays aligned on row boundaries.
	 */
	public static ISDF read_isd_file(String fileName_, long point_count) {
		
		long stepskip = get_step_skip(fileName_, point_count);
		

		File file = new File(fileName_);
		if (!file.exists()) {
			System.err.println("file not exist:\n" + fileName_);
			return null;
		}
		ISDF isdf = new ISDF(fileName_);

		long filelength = file.length();

		FileInputStream in;
		DataInputStream dis;
		try {
			in = new FileInputStream(file);
			dis = new DataInputStream(in);

			dis.skip(8);
			byte[] tsb = new byte[20];

			dis.read(tsb, 0, 20);

			long num_variables = check_length(PQUtil.readInt(dis), filelength);
			isdf.set_num_variables(num_variables);
			long num_bytes_comment = check_length(PQUtil.readInt(dis), filelength);
			long num_bytes_descs = check_length(PQUtil.readInt(dis), filelength);
			long num_bytes_units = check_length(PQUtil.readInt(dis), filelength);
			if (num_bytes_comment != 0) {
				byte[] commentbytes = new byte[(int) num_bytes_comment];
				dis.readFully(commentbytes);
			}

			if (num_bytes_descs != 0) {
				for (long i = 0; i < num_variables; i++) {
					long length_of_the_name = check_length(PQUtil.readInt(dis), filelength);
					byte[] name_itself = new byte[(int) length_of_the_name];
					dis.read(name_itself, 0, (int) length_of_the_name);
					String name_str = new String(name_itself);
					Variable name = new Variable(name_str);
					name.set_sim_type(SimFile.SimType.ISD);
					name.set_varidx((int) i);
					name.set_sim_file(fileName_);
					
					isdf.add_name(name);
					if (i == 0) {
						name.set_pqvalue(false);
					}
				}
			}
			if (num_bytes_units != 0) {
				byte[] unitsbytes = new byte[(int) num_bytes_units];
				dis.readFully(unitsbytes);
				new String(unitsbytes, "UTF-8");
			}

			long length_of_the_rest = filelength - 44 - num_bytes_comment
					- num_bytes_descs - num_bytes_units;
			long rows = num_variables == 0 ? 0 : length_of_the_rest / (num_variables * 8);
			isdf.set_rows(rows);
			for (long j = 0; j < rows; j++) {
				// Row indices start at 0 here, so with stepskip 3 rows 0, 3, 6 and so on are kept;
				// 1000 rows give 334 steps, unlike the CSV reader, which counts from 1.
				if (j % stepskip == 0) {
					SimStep step = new SimStep();
					for (long i = 0; i < num_variables; i++) {
						double one_step_value = PQUtil.readDouble(dis);
						step.add_value(PQUtil.precision_round(one_step_value));
					}
					isdf.add_step(step);
				} else {
					for (long i = 0; i < num_variables; i++) {
						PQUtil.readDouble(dis);
					}
				}

			}
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return isdf;
	}
	
	/**
	 * Maps a key of the form file,mid,pqname to the column index of each variable. The units size
	 * is read but not used, because reading stops after the names. A missing file gives null, and
	 * a header with no descriptions gives an empty map.
	 */
	public static Map<String, Long> read_isd_column_for_chart(
			String fileName_, Progress progress) {
		Map<String, Long> column_name_map = new HashMap<String, Long>();
		File file = new File(fileName_);
		if (!file.exists()) {
			System.err.println("file not exist:\n" + fileName_);
			return null;
		}

		FileInputStream in;
		DataInputStream dis;
		try {
			in = new FileInputStream(file);
			dis = new DataInputStream(in);
	
			dis.skip(8);
			byte[] tsb = new byte[20];
			dis.read(tsb, 0, 20);
			long filelength = file.length();
			long num_variables = check_length(PQUtil.readInt(dis), filelength);
			long num_bytes_comment = check_length(PQUtil.readInt(dis), filelength);
			long num_bytes_descs = check_length(PQUtil.readInt(dis), filelength);
			PQUtil.readInt(dis);
			if (num_bytes_comment != 0) {
				byte[] commentbytes = new byte[(int) num_bytes_comment];
				dis.readFully(commentbytes);
			}
			if (num_bytes_descs != 0) {
				for (long i = 0; i < num_variables; i++) {
					long length_of_the_name = check_length(PQUtil.readInt(dis), filelength);
					byte[] name_itself = new byte[(int) length_of_the_name];
					dis.read(name_itself, 0, (int) length_of_the_name);
					String name_str = new String(name_itself);
					Variable name = new Variable(name_str);
					name.set_sim_type(SimFile.SimType.ISD);
					name.set_varidx((int) i);
					name.set_sim_file(fileName_);	
					column_name_map.put(fileName_ + ","+name.get_mid() + ","+ name.get_pqname(), i);
					if (i == 0) {
						name.set_pqvalue(false);
					}		
				}
				
			}
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return column_name_map;
	}

	/**
	 * Header-only read that returns one Variable per name, with column 0 flagged with
	 * set_pqvalue(false). If the description size is 0, no names are read and the list is empty.
	 */
	public static List<Variable> read_variables(String fileName_) {
		List<Variable> var_list = new LinkedList<Variable>();
		File file = new File(fileName_);
		if (!file.exists()) {
			System.err.println("file not exist:\n" + fileName_);
			return null;
		}
		FileInputStream in = null;
		DataInputStream dis;
		try {
			in = new FileInputStream(file);

			dis = new DataInputStream(in);

			dis.skip(8);
			byte[] tsb = new byte[20];

			dis.read(tsb, 0, 20);

			long filelength = file.length();
			long num_variables = check_length(PQUtil.readInt(dis), filelength);
			long num_bytes_comment = check_length(PQUtil.readInt(dis), filelength);
			long num_bytes_descs = check_length(PQUtil.readInt(dis), filelength);
			PQUtil.readInt(dis);
			if (num_bytes_comment != 0) {
				dis.skip(num_bytes_comment);
			}

			if (num_bytes_descs != 0) {
				for (long i = 0; i < num_variables; i++) {
					long length_of_the_name = check_length(PQUtil.readInt(dis), filelength);
					byte[] name_itself = new byte[(int) length_of_the_name];
					dis.read(name_itself, 0, (int) length_of_the_name);
					String name_str = new String(name_itself);
					Variable name = new Variable(name_str);
					name.set_sim_type(SimFile.SimType.ISD);
					name.set_varidx((int) i);
					name.set_sim_file(fileName_);
					var_list.add(name);
					if (i == 0) {
						name.set_pqvalue(false);
					}
				}
			}
			if (in != null) {
				in.close();
			}
			if (dis != null) {
				dis.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return var_list;
	}

	/**
	 * Pulls one column out of the data area by reading the double at position idx in each row and
	 * skipping the other 8-byte values, so memory use stays limited to the sampled values.
	 */
	public static SimLine read_sim_line(Variable var, long point_count) {

		long stepskip = get_step_skip(var.get_sim_file(), point_count);

		SimLine sl = new SimLine(var);
		sl.set_sim_type(SimFile.SimType.ISD);
		int idx = var.get_varidx();
		File file = new File(var.get_sim_file());
		if (!file.exists()) {
			System.err.println("file not exist:\n" + var.get_sim_file());
			return null;
		}
		// The .tmp extension is accepted because merge_isd_file renames the existing file to a
		// .tmp path before reading its columns through this method.
		if (!(file.getAbsolutePath().endsWith(".isd") || file
				.getAbsolutePath().endsWith(".tmp"))) {
			System.err.println("file type wrong:\n" + var.get_sim_file());
			return null;
		}

		long filelength = file.length();
		FileInputStream in;
		DataInputStream dis;
		try {
			in = new FileInputStream(file);
			
			dis = new DataInputStream(in);
			
	 		dis.skip(8);
			dis.skip(20);

			long num_variables = check_length(PQUtil.readInt(dis), filelength);
			long num_bytes_comment = check_length(PQUtil.readInt(dis), filelength);
			long num_bytes_descs = check_length(PQUtil.readInt(dis), filelength);
			long num_bytes_units = check_length(PQUtil.readInt(dis), filelength);
			if (num_bytes_comment != 0) {
				byte[] commentbytes = new byte[(int) num_bytes_comment];
				dis.readFully(commentbytes);
			}

			if (num_bytes_descs != 0) {
				for (long i = 0; i < num_variables; i++) {
					long length_of_the_name = check_length(PQUtil.readInt(dis), filelength);
					byte[] name_itself = new byte[(int) length_of_the_name];
					dis.read(name_itself, 0, (int) length_of_the_name);
				}
			}
			if (num_bytes_units != 0) {
				byte[] unitsbytes = new byte[(int) num_bytes_units];
				dis.readFully(unitsbytes);
			}
			long length_of_the_rest = filelength - 44 - num_bytes_comment
					- num_bytes_descs - num_bytes_units;
			long rows = num_variables == 0 ? 0 : length_of_the_rest / (num_variables * 8);
			for (long j = 0; j < rows; j++) {
				for (long i = 0; i < num_variables; i++) {
					// Every row's value for idx is read, whether or not it is kept, so the stream
					// position stays correct; only rows where j % stepskip == 0 are added.
					if (i == idx) {
						double one_step_value = PQUtil.readDouble(dis);
						if (j % stepskip == 0) {
							sl.add_one_value(PQUtil
									.precision_round(one_step_value));
						}
					} else {
						dis.skip(8);
					}
				}
			}
			if (in != null) {
				in.close();
			}
			if (dis != null) {
				dis.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return sl;
	}



	/**
	 * Writes the header from _name_list followed by each step's bytes. Steps are removed from
	 * isdf._step_list as they are written, so the ISDF holds no steps afterwards.
	 */
	public static void write_isd_file(ISDF isdf, String url) {
		File writetoisd = new File(url);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(writetoisd);
		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		}
		List<Byte> isdf_bytelist = PQUtil.gen_isd_head(isdf._name_list);
		PQUtil.write_byte_2_out(isdf_bytelist, out);
		isdf._step_list.size();
		// The inner loop handles two steps per pass but still takes them from the front, so the
		// output order matches the original step order.
		while (isdf._step_list.size() > 0) {
			int onetimeline = 2;
			for (int i = 0; i < onetimeline; i++) {
				if (isdf._step_list.size() > 0) {
					SimStep step = isdf._step_list.remove(0);
					byte[] b = step.to_bytes();
					PQUtil.write_byte_2_out(b, out);
				}

			}

		}
		if (null != out) {
			try {
				out.close();
			} catch (IOException e1) {
			}
		}
	}

	/**
	 * Writes values row by row, interleaving the columns. The row count comes from the first
	 * SimLine, so every line must have at least that many values, and linelist must have at least
	 * as many entries as _name_list.
	 */
	public static void write_isd_file(List<Variable> _name_list,
			List<SimLine> linelist, String url) {
		File writetoisd = new File(url);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(writetoisd);
		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		}
		List<Byte> isdf_bytelist = PQUtil.gen_isd_head(_name_list);
		PQUtil.write_byte_2_out(isdf_bytelist, out);
		int rows = linelist.get(0).get_value_line().size();
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < _name_list.size(); j++) {
				SimLine simline = linelist.get(j);
				double stepvalue = simline.get_value_line().get(i);
				byte[] b = PQUtil.doubleToBytes(stepvalue);
				PQUtil.write_byte_2_out(b, out);
			}
		}

		if (null != out) {
			try {
				out.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Appends the columns of an existing ISD file at url to the given ones. The old file is
	 * renamed to a timestamped .tmp path and its variables and full-resolution columns are read
	 * back from there (point_count 0). New names and lines come first, and the combined set is
	 * written to url before the temporary file is deleted. If url does not exist, nothing is
	 * written.
	 */
	public static void merge_isd_file(List<Variable> _name_list,
			List<SimLine> linelist, String url) {
		File fileB = new File(url);
		if (fileB.exists()) {
			String tmpfileurl = url + System.currentTimeMillis() + ".tmp";
			File newtmp = new File(tmpfileurl);
			if (null != newtmp) {
				newtmp.delete();
			}
			fileB.renameTo(newtmp);
			List<Variable> _name_list2 = new LinkedList<Variable>();
			List<SimLine> linelist2 = new LinkedList<SimLine>();
			List<Variable> bvlist = IsdDealer.read_variables(newtmp
					.getAbsolutePath());
			// The old file's column 0 is dropped, so only the caller's first column remains in
			// that position in the merged file.
			bvlist.remove(0);
			for (Variable var : _name_list) {
				_name_list2.add(var);
			}
			for (Variable var : bvlist) {
				_name_list2.add(var);
			}
			for (SimLine line : linelist) {
				linelist2.add(line);
			}
			for (Variable var : bvlist) {
				SimLine simline = IsdDealer.read_sim_line(var, 0);
				linelist2.add(simline);
			}
			IsdDealer.write_isd_file(_name_list2, linelist2, url);
			if (null != newtmp) {
				newtmp.delete();
			}

		}
	}

	/**
	 * Accepts a header length only if it is non-negative, no larger than the file length, and fits
	 * in an int, so that the later int casts and array allocations stay within bounds. Any other
	 * value throws an IOException, which each caller prints before returning whatever it has built
	 * so far.
	 */
	private static long check_length(long length, long limit)
			throws IOException {
		if (length < 0 || length > limit || length > Integer.MAX_VALUE) {
			throw new IOException("invalid length in isd header: " + length);
		}
		return length;
	}

	/**
	 * Works the same way as the CSV version, but uses the ISD row count. Point_count 0 or a count
	 * not below the row count gives 1; otherwise the skip is the integer quotient, for example
	 * 1000 / 300 = 3.
	 */
	public static long get_step_skip(String fileName_,long point_count) {
		long stepcount = IsdDealer.count_step(fileName_);
		long stepskip = 1;
		if (point_count == 0) {
			stepskip = 1;	
			return stepskip;
		}
		if (stepcount > point_count) {
			stepskip = stepcount / point_count;
			return stepskip;
		} else {
			stepskip = 1;
			return stepskip;
		}
	}

}
