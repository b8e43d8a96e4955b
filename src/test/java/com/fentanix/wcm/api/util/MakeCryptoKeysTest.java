/*
 * Runs MakeCryptoKeys with its output captured and checks that it prints one line per key: a hex
 * id of up to eight digits, " = ", and a Base64 key.
 */
package com.fentanix.wcm.api.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Base64;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MakeCryptoKeysTest
{
	/** A size that is no key size is taken down to the next one, 200 to 192 bits. */
	@Test
	public void printsTheNumberOfKeysAsked() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			MakeCryptoKeys.main(new String[] {"-n", "2", "-s200"});
		} finally {
			// Restoring System.out in finally keeps later tests printing normally if main throws.
			System.setOut(out);
		}

		String[] lines = printed.toString("UTF-8").split("\n");
		assertEquals(2, lines.length);
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], lines[i].matches("[0-9a-f]{1,8} = \\S+"));
			// 24 decoded bytes are 192 bits.
			assertEquals(24, Base64.getDecoder().decode(lines[i].substring(lines[i].indexOf(" = ") + 3)).length);
		}
	}
}
