/*
 * Reads a character stream to its end on a separate thread, so a child process's output is
 * consumed instead of left unread, and either discards each line or prints it to a PrintStream
 * with an optional prefix. Each static eat method builds an instance through the private
 * constructor, sets its fields and starts it. run then reads lines until end of stream or a read
 * error, and finally closes the reader.
 */
package any.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;

/**
 * A simple thread to suck out the output from another process, either
 * discarding it or echoing each line to a given stream
 */
public class StreamSucker extends Thread
{

	private Reader streamToEat;
	private PrintStream outStream;
	private String linePrefix;

	private StreamSucker()
	{
	}

	public static void eatErrorStream(Process p) throws IOException
	{
		StreamSucker.eat(new InputFixableStreamReader(p.getErrorStream()),
				System.err, "exeErr: ");
	}

	public static void eatErrorStream(Process p, String linePrefix) throws IOException
	{
		StreamSucker.eat(new InputFixableStreamReader(p.getErrorStream()),
				System.err, linePrefix);
	}

	/**
	 * With no output stream set, run reads and discards every line.
	 */
	public static void eat(Reader r)
	{
		StreamSucker s = new StreamSucker();
		s.streamToEat = r;
		// start returns at once; the fields must be set before it, since run reads them on the new
		// thread.
		s.start();
	}

	public static void eat(Reader r, PrintStream p)
	{
		StreamSucker s = new StreamSucker();
		s.streamToEat = r;
		s.outStream = p;
		s.start();
	}

	public static void eat(Reader r, PrintStream p, String linePrefix)
	{
		StreamSucker s = new StreamSucker();
		s.streamToEat = r;
		s.outStream = p;
		s.linePrefix = linePrefix;
		s.start();
	}

	public void run()
	{
		BufferedReader in = null;
		try {
			in = new BufferedReader(streamToEat);

			String line;
			// readLine strips the line terminator, and println adds the platform one back.
			while ((line = in.readLine()) != null)
			{
				if (outStream != null)
				{
					// For example, prefix "exeErr: " and line "x" print "exeErr: x".
					if (linePrefix != null)
					{
						outStream.println(linePrefix + line);
					} else
					{
						outStream.println(line);
					}
				}
			}
			if (outStream != null)
			{
				outStream.flush();
			}
		} catch (IOException e)
		{
		} finally
		{
			// The stream is closed once drained, or when a read fails.
			if (in != null)
			{
				try
				{
					in.close();
				} catch (IOException e)
				{
				}
			}
		}

	}
}
