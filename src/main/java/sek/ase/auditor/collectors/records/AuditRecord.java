package sek.ase.auditor.collectors.records;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.StringWriter;

/**
 * One record that a collector found. It writes itself as one JSON object.
 */
public abstract class AuditRecord
{
	/**
	 * Writes the enclosing object; the subclass writes its fields into it.
	 */
	public void createJson(JsonGenerator gen)
	throws IOException
	{
		gen.writeStartObject();
		createJsonForRecord(gen);
		gen.writeEndObject();
	}

	public abstract void createJsonForRecord(JsonGenerator gen)
	throws IOException;

	/**
	 * True when the record writes no field, so there is nothing to save.
	 */
	public boolean isEmpty()
	{
		StringWriter sw = new StringWriter();
		try (JsonGenerator gen = new JsonFactory().createGenerator(sw))
		{
			createJson(gen);
		}
		catch (IOException ex)
		{
			return false;
		}
		return "{}".equals(sw.toString());
	}
}
