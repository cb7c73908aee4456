/*
 * Checks that Pipe has copied all 14,000 bytes of the input stream into the output stream by the
 * time waitFor returns.
 */
package sek.ase.auditor.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class PipeTest
{
	@Test
	void copiesTheWholeStreamBeforeWaitForReturns()
	{
		String text = "line 1\nline 2\n".repeat(1000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new Pipe(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), out).waitFor();
		assertEquals(text, out.toString(StandardCharsets.UTF_8));
	}
}
