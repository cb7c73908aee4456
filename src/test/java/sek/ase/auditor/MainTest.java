package sek.ase.auditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the main class in its own JVM, as a user starts it. */
class MainTest
{
	@TempDir
	Path _dir;

	static Process start(String configFile) throws Exception
	{
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Main.class.getName(), configFile).redirectErrorStream(true).start();
	}

	@Test
	void aMissingConfigFileEndsWithAMessageAndANonZeroExit() throws Exception
	{
		Process p = start(_dir.resolve("missing.properties").toString());
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(1, p.exitValue());
		assertTrue(out.contains("Can't read the config file"), out);
	}
}
