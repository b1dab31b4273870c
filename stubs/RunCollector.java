/*
 * Example runner: does the compliance client's (the host's) part and no more, beside the
 * stand-in for its collector API in com.ibm.jac.
 *
 *   java -cp target/classes RunCollector unix.any.AnonFtpFilePermsV1 IS_SYSTEM=1 IS_USER=1 [NAME=VALUE ...]
 *
 * Loads the collector by name, prints what the host registers, hands in the parameters (a name
 * given twice has two values), runs executeV2() and prints each returned message: its table name,
 * then its rows one a line with tab-separated values (null as empty), or an error's id and text.
 */
import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

public class RunCollector
{
   public static void main(String[] args) throws Exception
   {
      CollectorV2 collector = (CollectorV2) Class.forName(args[0]).getDeclaredConstructor().newInstance();
      System.out.println(collector.getDescription());
      System.out.println("Release: " + collector.getReleaseNumber());
      System.out.println("Compatible OS: " + String.join(", ", collector.getCompatibleOS()));
      System.out.println("Parameters: " + collector.getParameters());
      CollectorV2.CollectorTable[] tables = collector.getTables();
      for (int t = 0; t < tables.length; t++)
      {
         StringBuilder columns = new StringBuilder();
         for (Object column : tables[t].getColumns())
         {
            columns.append(columns.length() > 0 ? ", " : "").append(((CollectorV2.CollectorTable.Column) column).getName());
         }
         System.out.println("Table " + tables[t].getName() + ": " + columns);
      }
      for (int i = 1; i < args.length; i++)
      {
         int eq = args[i].indexOf('=');
         collector.addParameterValue(args[i].substring(0, eq), args[i].substring(eq + 1));
      }
      Message[] messages = collector.executeV2();
      for (int m = 0; m < messages.length; m++)
      {
         if (messages[m].getId() != null)
         {
            System.out.println(messages[m].getId() + ": " + messages[m].getText());
            continue;
         }
         System.out.println(messages[m].getTable());
         for (Object row : messages[m].getDataVector())
         {
            Object[] values = (Object[]) row;
            StringBuilder line = new StringBuilder();
            for (int v = 0; v < values.length; v++)
            {
               line.append(v > 0 ? "\t" : "").append(values[v] == null ? "" : values[v]);
            }
            System.out.println(line);
         }
      }
   }
}
