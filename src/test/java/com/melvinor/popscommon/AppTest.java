/*
 * Checks that App.main prints exactly "Hello World!", by swapping System.out for an in-memory
 * stream and restoring it afterwards even if main throws.
 */
package com.melvinor.popscommon;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class AppTest {
	@Test
	public void mainPrintsItsGreeting() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			App.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("Hello World!", printed.toString().trim());
	}
}
