/*
 * Pins Version's rules. Components compare as numbers, so 10.10 is greater than 10.9. The shorter
 * version is padded with zeros, so 1.2 equals 1.2.0 and get(1) of 7 is 7.0. Anything but dotted
 * digits is refused.
 */
package org.melrafen.installer.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {

	@Test
	public void comparesComponentsAsNumbersAndPadsTheShorterOne() {
		assertTrue(new Version("10.10").compareTo("10.9") > 0);
		assertTrue(new Version("1.10000").compareTo("1.9999.1") > 0);
		assertEquals(0, new Version("1.2").compareTo("1.2.0"));
		assertEquals("10.9", new Version("10.9.5").get(1));
		assertEquals("7.0", new Version("7").get(1));
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesAVersionThatIsNotDottedDigits() {
		new Version("10.9-beta");
	}
}
