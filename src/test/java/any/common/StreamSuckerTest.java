/*
 * Checks that StreamSucker.eat copies each line of a child process's output to a PrintStream, with
 * and without a prefix, and that the reader it drained ends up closed; the child runs printf, so a
 * Unix host is needed.
 */
package any.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.junit.Test;

public class StreamSuckerTest
{
   /** Feeds the output of a child process to StreamSucker and waits until it closes the stream. */
   private static String echoed(String prefix) throws Exception
   {
      Process p = new ProcessBuilder("printf", "one\\ntwo\\n").start();
      InputStreamReader r = new InputStreamReader(p.getInputStream());
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      PrintStream ps = new PrintStream(out, true);
      if (prefix == null)
      {
         StreamSucker.eat(r, ps);
      }
      else
      {
         StreamSucker.eat(r, ps, prefix);
      }
      boolean closed = false;
      // Polls up to 100 times, 50 ms apart (about five seconds); closed is set only when ready()
      // throws IOException, which an InputStreamReader does once it has been closed.
      for (int i = 0; i < 100 && !closed; i++)
      {
         Thread.sleep(50);
         try
         {
            r.ready();
         }
         catch (IOException e)
         {
            closed = true;
         }
      }
      assertTrue("the drained stream is closed", closed);
      return out.toString();
   }

   @Test
   public void echoesEachLineWithAndWithoutPrefix() throws Exception
   {
      assertEquals("one\ntwo\n", echoed(null));
      assertEquals("err: one\nerr: two\n", echoed("err: "));
   }
}
