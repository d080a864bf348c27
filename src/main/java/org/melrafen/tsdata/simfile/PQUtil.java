/*
 * Converts numbers to and from the little-endian byte layout used by ISD files, builds the ISD
 * header, and writes byte buffers to a file stream. readInt and readDouble decode what longToBytes
 * and doubleToBytes encode, so writers and readers must keep the same byte order. gen_isd_head
 * uses longToBytes for every count and get_rfc3339 for its timestamp, and returns a list meant for
 * write_byte_2_out, which empties it.
 */
package org.melrafen.tsdata.simfile;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public final class PQUtil{

	 /**
	  * Reads four bytes, least significant first, into a non-negative long, so 0x01 0x00 0x00 0x00
	  * gives 1 and four 0xFF bytes give 4294967295 rather than -1.
	  */
	 public static long readInt(InputStream in)  throws IOException{
	    	long b1=(in.read()&0xff);
	    	long b2=(in.read()&0xff);
	    	long b3=(in.read()&0xff);
	    	long b4=(in.read()&0xff);
	    	return ((b4<<24)+(b3<<16)+(b2<<8)+b1);
	    }
	    
	    public static double readDouble(InputStream in) throws IOException
	    {
	       byte[] b = new byte[8];
	       int n = 0;
	       // Loops because read may return fewer bytes than asked for; a negative count means the
	       // stream ended before all 8 bytes arrived.
	       while (n < 8)
	       {
	          int m = in.read(b, n, 8 - n);
	          if (m < 0) throw new EOFException();
	          n += m;
	       }
	       // Assembles the bytes least significant first; b[7] needs no mask because its
	       // sign-extended bits shift out past bit 63, and the lower three terms fit in a positive
	       // int.
	       return Double.longBitsToDouble(
	          ((long)(b[7]) << 56)
	          + ((long)(b[6] & 0xFF) << 48)
	          + ((long)(b[5] & 0xFF) << 40)
	          + ((long)(b[4] & 0xFF) << 32)
	          + ((long)(b[3] & 0xFF) << 24)
	          + ((b[2] & 0xFF) << 16)
	          + ((b[1] & 0xFF) << 8)
	          + ((b[0] & 0xFF) << 0));
	    }
	    /**
	     * Keeps only the low 32 bits, least significant byte first: ByteBuffer writes big-endian,
	     * so bytes 7 down to 4 are copied in reverse, and 300 (0x012C) gives {0x2C, 0x01, 0, 0}.
	     */
	    public static byte[] longToBytes(long x) { 
	        ByteBuffer buffer = ByteBuffer.allocate(8); 
	        buffer.putLong(x); 
	        byte[] barr = buffer.array();
	        byte[] result = new byte [4];
	        result[0] = barr[7];
	        result[1] = barr[6];
	        result[2] = barr[5];
	        result[3] = barr[4];
	        return result; 
	    }

	   
	    /**
	     * Writes all 8 IEEE 754 bytes in little-endian order, the inverse of readDouble, so 1.0
	     * (0x3FF0000000000000) becomes six zero bytes followed by 0xF0, 0x3F.
	     */
	    public static byte[] doubleToBytes(double x) { 
	        ByteBuffer buffer = ByteBuffer.allocate(8); 
	        buffer.putDouble(x); 
	        byte[] barr = buffer.array();
	        byte[] result = new byte [8];
	        result[0] = barr[7];
	        result[1] = barr[6];
	        result[2] = barr[5];
	        result[3] = barr[4];
	        result[4] = barr[3];
	        result[5] = barr[2];
	        result[6] = barr[1];
	        result[7] = barr[0];
	        return result; 
	    }
	    
	    /**
	     * Empties the list before writing, so the caller can keep filling the same list for the
	     * next block.
	     */
	    public static void write_byte_2_out(List<Byte> list,FileOutputStream out){
	    	byte []b=new byte[list.size()];
			for (int i=0;i<list.size();i++){
				b[i]=list.get(i).byteValue();	
			}
			list.clear();
	    	write_byte_2_out(b,out);
	    }
	    /**
	     * IO errors are thrown unchecked, so a failed write ends its caller.
	     */
	    public static void write_byte_2_out(byte []b,FileOutputStream out){
			try {
				out.write(b);
				out.flush();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
	    }
	    
	    /**
	     * Builds the ISD file header:
		4 bytes of "ISDF"
		4 bytes of version (1,1,0,0)
	    RFC3339 UTC timestamp text (ISO-8859-1)
	    4 bytes number of variables
	    4 bytes number of comments
	    4 bytes length of variable descriptions (total)
	    4 bytes length of units
	    ...  list of variables, each a 4-byte name length followed by the name

	     */
	    
	    public static List<Byte> gen_isd_head(List<Variable>_name_list){
	    	// The comment and unit sections are always declared empty.
	    	byte[] num_bytes_comment=longToBytes(0);
	    	byte[] num_bytes_units=longToBytes(0);
	    	long num_variables=_name_list.size();
	    	byte[] num_variables_bytes=longToBytes(num_variables);
			long length_of_descriptions=0;
			List<Byte> descriptions_bytelist=new LinkedList<Byte>();
			for (int i=0;i<num_variables;i++){
				Variable _var=_name_list.get(i);
				String name_str=_var.get_recordstr();
				// Uses the platform default charset, and the length prefix counts bytes rather
				// than characters, so each prefix matches the name bytes that follow it.
				byte[] name_itself=name_str.getBytes();
				long length_of_the_name=name_itself.length;
				byte[] length_of_the_name_bytes=longToBytes(length_of_the_name);
				for (byte b:length_of_the_name_bytes)
					descriptions_bytelist.add(b);
				for (byte b:name_itself)
					descriptions_bytelist.add(b);
				// Each entry adds 4 plus its byte length, so the names "time" and "v1" give 8 + 6
				// = 14.
				length_of_descriptions+=(length_of_the_name_bytes.length+name_itself.length);
			}
			byte[] length_of_descriptions_bytes=longToBytes(length_of_descriptions);
			List<Byte> isdf_bytelist=new LinkedList<Byte>();
			isdf_bytelist.add((byte) 'I');
			isdf_bytelist.add((byte) 'S');
			isdf_bytelist.add((byte) 'D');
			isdf_bytelist.add((byte) 'F');
			//for 1.1
			isdf_bytelist.add((byte)1);
			isdf_bytelist.add((byte)1);
			isdf_bytelist.add((byte)0);
			isdf_bytelist.add((byte)0);
			// The timestamp is written with no length prefix; the pattern in get_rfc3339 fixes its
			// width at 20 bytes.
			String timestamp=get_rfc3339();
			try {
				byte[] tsb = timestamp.getBytes("ISO-8859-1");
				for (byte b:tsb)
					isdf_bytelist.add(b);
				} catch (UnsupportedEncodingException e) {
					// ISO-8859-1 is a charset every Java platform must support, so this branch is
					// not expected to run.
					e.printStackTrace();
				}
			// After the 4-byte magic, 4 version bytes and the 20-byte timestamp, these four 4-byte
			// fields start at offset 28, making the fixed part 44 bytes before the descriptions.
			isdf_bytelist.add(num_variables_bytes[0]);
			isdf_bytelist.add(num_variables_bytes[1]);
			isdf_bytelist.add(num_variables_bytes[2]);
			isdf_bytelist.add(num_variables_bytes[3]);
			isdf_bytelist.add(num_bytes_comment[0]);
			isdf_bytelist.add(num_bytes_comment[1]);
			isdf_bytelist.add(num_bytes_comment[2]);
			isdf_bytelist.add(num_bytes_comment[3]);
			isdf_bytelist.add(length_of_descriptions_bytes[0]);
			isdf_bytelist.add(length_of_descriptions_bytes[1]);
			isdf_bytelist.add(length_of_descriptions_bytes[2]);
			isdf_bytelist.add(length_of_descriptions_bytes[3]);
			isdf_bytelist.add(num_bytes_units[0]);
			isdf_bytelist.add(num_bytes_units[1]);
			isdf_bytelist.add(num_bytes_units[2]);
			isdf_bytelist.add(num_bytes_units[3]);
			for (Byte b:descriptions_bytelist)
				isdf_bytelist.add(b);
			
			return isdf_bytelist;
	    }
	    
	    public static int count(String filePath){    
		   	int count=0;    
		      File f=new File(filePath);                  
		   	  BufferedReader br;
			try {
				br = new BufferedReader(new FileReader(f));
	                       // Counts lines only while the reader reports ready; on an IOException
	                       // the trace is printed and the count so far is returned, which is 0 if
	                       // the file could not be opened.
	                       while(br.ready()){    
	                            br.readLine();  
	                            
	                            count++;    
	                       }  
	                       br.close();  
	             
			} catch (IOException e) {
				e.printStackTrace();
			} 
			return count;
		}
	    
	    public static  double precision_round(double value){  
	        BigDecimal   bd   =   new   BigDecimal(value);  
	        // Rounds half up at 2 decimals. new BigDecimal(double) keeps the exact binary value, so
	        // 2.675 (stored slightly below) becomes 2.67.
	        bd   =   bd.setScale(2,   BigDecimal.ROUND_HALF_UP);  
	        return bd.doubleValue();
	   }
	    public static String get_rfc3339(){  
	    	//RFC3339 timestamp example: 1996-12-19T16:39:57-08:00.
	        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); 
	         // format to UTC 
	         Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")); 
	         // The formatter must use the UTC zone, otherwise it would print local time while the
	         // pattern appends a literal Z.
	         df.setTimeZone(cal.getTimeZone()); 
	        return df.format(cal.getTime());
	   }
	    
}
