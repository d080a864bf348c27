/*
 * Converts between comma-separated text and the binary ISD layout, one row at a time, reporting
 * percent done to an optional range model. CSV to ISD reads the first line as variable names and
 * has PQUtil build the binary head. It then turns each non-empty line into a record and appends
 * that record's step bytes. ISD to CSV checks the section lengths in the 44-byte head against the
 * file size, writes the names as a header line, then prints each row of 8-byte values as one CSV
 * line. Both methods close their output before their input, whether or not an exception is thrown.
 */
package org.melrafen.tsdata.converter.deal;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BoundedRangeModel;

import org.melrafen.tsdata.simfile.PQUtil;
import org.melrafen.tsdata.simfile.Variable;
import org.melrafen.tsdata.simfile.csvf.CSVF;

public final class ConvertTool
{
    /**
     * CSV lines written by isd_2_csv end with CR LF whatever the platform.
     */
    private static final String lineEnding = "\r\n";

    public static void csv_2_isd(File csv, File isd, BoundedRangeModel progress)
            throws IOException
    {
        // The count from PQUtil less one for the names line, used as the denominator of the
        // progress percent.
        int count = PQUtil.count(csv.getAbsolutePath()) - 1;

        BufferedReader br = null;
        FileOutputStream out = null;

        try
        {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(
                csv)));
            out = new FileOutputStream(isd);

            // The first line must hold the comma-separated variable names; on an empty file
            // readLine returns null and this call throws NullPointerException.
            String[] nameline = br.readLine().split(",");

            List<Variable> _name_list = new LinkedList<Variable>();
            for (String str : nameline)
            {
                Variable name = new Variable(str);
                _name_list.add(name);
            }

            List<Byte> isdf_bytelist = PQUtil.gen_isd_head(_name_list);

            PQUtil.write_byte_2_out(isdf_bytelist, out);

            String record_str = null;
            String[] values = null;
            int readedline = 0;

            while ((record_str = br.readLine()) != null)
            {
                // Blank lines write nothing but still count toward progress below.
                if (record_str.length() > 0)
                {
                    CSVF.Record record = new CSVF.Record();
                    values = record_str.split(",");

                    for (int j = 0; j < values.length; j++)
                    {
                        record.add_value(values[j]);
                    }

                    byte[] b = record.toStep().to_bytes();

                    PQUtil.write_byte_2_out(b, out);
                    record = null;
                }

                if (progress != null)
                {
                    readedline++;
                    // Progress for row 3 of 200 is 1.5, which the cast rounds down to 1.
                    double percent = ((double) readedline) / count * 100;
                    int p = (int) percent;
                    progress.setValue(p);
                }
            }

        } finally
        {
            if (out != null)
            {
                out.close();
            }
            if (br != null)
            {
                br.close();
            }
        }
    }

    public static void isd_2_csv(File isd, File csv, BoundedRangeModel progress)
            throws IOException
    {
        final long filelength = isd.length();

        StringBuilder firstrecord = new StringBuilder();

        DataInputStream dis = null;
        FileWriter fileWriter = null;

        try
        {
            dis = new DataInputStream(new FileInputStream(isd));
            fileWriter = new FileWriter(csv);
            // Skips 28 bytes of the head unread; they and the four int fields that follow make up
            // the 44 bytes subtracted below.
            dis.skip(8);
            dis.skip(20);
            long num_variables = PQUtil.readInt(dis);
            long num_bytes_comment = PQUtil.readInt(dis);
            long num_bytes_descs = PQUtil.readInt(dis);
            long num_bytes_units = PQUtil.readInt(dis);

            // Zero variables would divide by zero in the row count below, and a count larger than
            // the file cannot describe real data.
            if (num_variables <= 0 || num_variables > filelength)
            {
                throw new IOException("Invalid number of variables in ISD header");
            }
            // Each section length must fit in what remains after the head and the earlier
            // sections, and in an int so the byte arrays can be sized.
            long available = filelength - 44;
            checkLength(num_bytes_comment, available);
            available -= num_bytes_comment;
            checkLength(num_bytes_descs, available);
            available -= num_bytes_descs;
            checkLength(num_bytes_units, available);

            if (num_bytes_comment != 0)
            {
                byte[] commentbytes = new byte[(int) num_bytes_comment];
                dis.readFully(commentbytes);
            }

            if (num_bytes_descs != 0)
            {
                // Each name is prefixed by its length; the running budget stops a name from
                // reaching past the declared descriptions section.
                long remaining_descs = num_bytes_descs;
                for (long i = 0; i < num_variables; i++)
                {
                    long length_of_the_name = PQUtil.readInt(dis);
                    checkLength(length_of_the_name, remaining_descs);
                    remaining_descs -= length_of_the_name;
                    byte[] name_itself = new byte[(int) length_of_the_name];
                    dis.read(name_itself, 0, (int) length_of_the_name);

                    String name_str = new String(name_itself);

                    firstrecord.append(name_str).append(",");
                }

                // Drops the trailing comma left by the loop.
                firstrecord = new StringBuilder(firstrecord.substring(0,
                    firstrecord.length()-1));

                firstrecord.append(lineEnding);

                fileWriter.write(firstrecord.toString());
                fileWriter.flush();
            }

            if (num_bytes_units != 0)
            {
                byte[] unitsbytes = new byte[(int) num_bytes_units];
                dis.readFully(unitsbytes);
                new String(unitsbytes, "UTF-8");
            }
            // 剩下来的字节数；head是44个

            long length_of_the_rest = filelength - 44 - num_bytes_comment
                    - num_bytes_descs - num_bytes_units;

            // Each value is read as an 8-byte double. With 4 variables and 1600 remaining bytes
            // this gives 1600 / 32 = 50 rows, and any leftover bytes are ignored.
            long rows = length_of_the_rest / (num_variables * 8);

            NumberFormat ddf1 = NumberFormat.getNumberInstance();

            ddf1.setMaximumFractionDigits(30);
            ddf1.setGroupingUsed(false);
            int readedline = 0;
            
            for (long j = 0; j < rows; j++)
            {
                StringBuilder sb = new StringBuilder();

                for (long i = 0; i < num_variables; i++)
                {
                    double one_step_value = PQUtil.readDouble(dis);
                    ddf1.format(one_step_value);
                    sb.append(one_step_value).append(",");
                }

                fileWriter.write(
                    sb.toString().substring(0, sb.length() - 1) + lineEnding);
                fileWriter.flush();
                
                if (progress != null)
                {
                    readedline++;
                    // Progress is measured against the computed row count, so row 25 of 50 gives
                    // 50.
                    double percent = ((double) readedline) / rows * 100;
                    int p = (int) percent;
                    progress.setValue(p);
                }
            }
        } finally
        {
            if (fileWriter != null)
            {
                fileWriter.close();
            }
            if (dis != null)
            {
                dis.close();
            }
        }
    }

    /**
     * Rejects a negative length, one past the given limit, or one too large for an int array.
     */
    private static void checkLength(long value, long max) throws IOException
    {
        if (value < 0 || value > max || value > Integer.MAX_VALUE)
        {
            throw new IOException("Invalid length in ISD header: " + value);
        }
    }
}
