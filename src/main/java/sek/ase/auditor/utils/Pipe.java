/*
 * Copies an input stream to an output stream byte by byte on its own thread, which the constructor
 * starts at once. waitFor blocks until the copy ends at end of stream or on an IOException.
 * Neither stream is closed by this class.
 */
package sek.ase.auditor.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//------------------------------------------------------------------------
// Pipe: copies an InputStream to an OutputStream in its own Thread
//------------------------------------------------------------------------
public class Pipe
extends Thread
{
	protected InputStream  _input;
	protected OutputStream _output;
	protected boolean      _done      = false;
	protected Object       _semaphore = new Object();

	public Pipe(InputStream in, OutputStream out)
	{
		_input  = in;
		_output = out;
		start();
	}

	public void waitFor()
	{
		synchronized (_semaphore)
		{
			// _done is checked under the same lock that done() sets it under, so a copy that has
			// already finished is not waited for.
			if (_done)
				return;
			
			try
			{
				_semaphore.wait();
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the wait early, even though the copy may still be running.
				e.printStackTrace();
			}
		}
	}
  
	@Override
	public void run()
	{
		try
		{
			int ch;
			while ((ch = _input.read()) != -1)
			{
				_output.write(ch);
			}
		}
		catch (IOException e)
		{
		}
		finally
		{
			// Runs even after a read or write failure, so waiters are always released.
			done();
		}
	}

	private void done()
	{
		synchronized (_semaphore)
		{
			_done = true;
			_semaphore.notifyAll();
		}
	}
}
