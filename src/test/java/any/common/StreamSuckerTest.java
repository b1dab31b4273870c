package any.common;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.junit.Test;

public class StreamSuckerTest
{
   /** Feeds the output of a child process to StreamSucker and waits for the last line it echoes. */
   private static String echoed(String prefix) throws Exception
   {
      Process p = new ProcessBuilder("printf", "one\\ntwo\\n").start();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      PrintStream ps = new PrintStream(out, true);
      if (prefix == null)
      {
         StreamSucker.eat(new InputStreamReader(p.getInputStream()), ps);
      }
      else
      {
         StreamSucker.eat(new InputStreamReader(p.getInputStream()), ps, prefix);
      }
      for (int i = 0; i < 100 && !out.toString().endsWith("two\n"); i++)
      {
         Thread.sleep(50);
      }
      return out.toString();
   }

   @Test
   public void echoesEachLineWithAndWithoutPrefix() throws Exception
   {
      assertEquals("one\ntwo\n", echoed(null));
      assertEquals("err: one\nerr: two\n", echoed("err: "));
   }
}
