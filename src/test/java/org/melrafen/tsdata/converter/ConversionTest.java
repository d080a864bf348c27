/*
 * Converts files with ConverterObject and ConvertJob as the application does, into temporary
 * folders. It checks a CSV to ISD round trip, the failure on a non-numeric cell, and which files
 * the factory accepts. convert runs the job on the test thread and then reads its result with get,
 * so any failure inside the job comes back as an ExecutionException.
 */
package org.melrafen.tsdata.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.melrafen.tsdata.converter.deal.ConvertJob;
import org.melrafen.tsdata.converter.file.ConverterObject;
import org.melrafen.tsdata.converter.file.ConverterObject.FileType;
import org.melrafen.tsdata.simfile.SimFile;
import org.melrafen.tsdata.simfile.SimLine;

public class ConversionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** Runs the job as JobStarter does, into the given folder, and returns its output. */
	private static File convert(File input, FileType to, File outputDir) throws Exception {
		// factory picks the converter from the file. It returns null for a kind it does not know,
		// as the last test shows.
		ConverterObject converter = ConverterObject.factory(input);
		converter.setConversionFileType(to);
		ConvertJob job = new ConvertJob(converter);
		job.setOutputDirectory(outputDir);
		// run completes the whole conversion here, so get returns the output file at once or
		// throws the job's failure.
		job.run();
		return job.get();
	}

	@Test
	public void csvToIsdAndBackKeepsNamesAndNumbers() throws Exception {
		// The column x has an "m:" prefix, and 25e-2 is in exponent form; both must come through
		// the round trip.
		File csv = write("run.csv", "time,m:x,y\n0,1.5,-2\n0.5,2.25,25e-2\n1,3,4\n1.5,4.75,5\n");
		File isd = convert(csv, FileType.ISD, tmp.newFolder("isd"));
		assertEquals("run.isd", isd.getName());

		SimFile sim = new SimFile(isd.getPath());
		// The ISD variable list drops the prefix before the colon, so "m:x" is listed as x.
		assertEquals("[time, x, y]", sim.get_variable_list().toString());
		SimLine y = sim.read_sim_line(sim.get_variable_with_fullname("y"), 0);
		assertEquals(Arrays.asList(-2.0, 0.25, 4.0, 5.0), y.get_value_line());

		File back = convert(isd, FileType.CSV, tmp.newFolder("csv"));
		List<String> lines = Files.readAllLines(back.toPath());
		// The header comes back with its prefix, and numbers are written as doubles, e.g. 0
		// becomes 0.0 and 25e-2 becomes 0.25.
		assertEquals(Arrays.asList("time,m:x,y", "0.0,1.5,-2.0", "0.5,2.25,0.25", "1.0,3.0,4.0", "1.5,4.75,5.0"), lines);
	}

	@Test
	public void aNonNumericCellFailsTheJob() throws Exception {
		File csv = write("bad.csv", "time,x\n0,1\n1,abc\n");
		try {
			convert(csv, FileType.ISD, tmp.newFolder("out"));
			fail("a non-numeric cell was converted");
		} catch (ExecutionException ex) {
			// The NumberFormatException from "abc" is the cause of the ExecutionException thrown
			// by get.
			assertTrue(ex.getCause() instanceof NumberFormatException);
		}
	}

	@Test
	public void theFactoryRefusesFilesOfNoKnownKind() throws Exception {
		// The extension is matched without regard to case, and an empty .isd file is accepted.
		assertEquals(FileType.CSV, ConverterObject.factory(write("a.CSV", "t\n0\n")).getFileType());
		assertEquals(FileType.ISD, ConverterObject.factory(write("a.isd", "")).getFileType());
		// An unknown extension and a file that does not exist both give null.
		assertNull(ConverterObject.factory(write("a.txt", "t\n0\n")));
		assertNull(ConverterObject.factory(new File(tmp.getRoot(), "missing.csv")));
	}
}
