/*
 * Command-line launcher that turns flags into a libraries directory, a template directory, vendor
 * and tag filters, location filters and mode switches, checks them, then runs a DatabaseProcessor
 * sync in one direction. Logging configuration is read from a classpath resource when the class
 * loads, before any parsing. Parsing fills local variables and sets Log.verbosity; the checks then
 * either exit with status 1 or let the sync run, and database connections are closed once the sync
 * returns or throws.
 */
package librarymanager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class Main
{
  
  /**
   * Printed when there are no arguments, and again for each --logo flag.
   */
  static String logo = "\n\n" +
    "╔╦╗┌─┐┌─┐  ╦  ┬┌┐ ┬─┐┌─┐┬─┐┬ ┬  ╔╦╗┌─┐┌┐┌┌─┐┌─┐┌─┐┬─┐\n" +
    " ║ ├─┤│ ┬  ║  │├┴┐├┬┘├─┤├┬┘└┬┘  ║║║├─┤│││├─┤│ ┬├┤ ├┬┘\n" +
    " ╩ ┴ ┴└─┘  ╩═╝┴└─┘┴└─┴ ┴┴└─ ┴   ╩ ╩┴ ┴┘└┘┴ ┴└─┘└─┘┴└─\n\n";
  
  
  
  static {
    // Runs once at class load; the resource is found through DatabaseProcessor's class loader.
    try (InputStream in = DatabaseProcessor.class
            .getClassLoader().getResourceAsStream("logging.properties")) {
      LogManager.getLogManager().readConfiguration(in);
    } catch (IOException ex) {
      // Failures are only logged, so startup goes on with the default logging setup.
      Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
    } catch (SecurityException ex) {
      Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
    }
  };

  
  /**
   * Only prints and does not exit, so --info in a list of flags lets parsing and the sync go on.
   */
  public static void printUsage() {
    String msg = 
    "  Usage:\n"+
    "  --libraries-dir <path> Libraries directory (<path>/libraries) default '.'.\n"+
    "  --sync-from-database Synchronization is from database.\n"+
    "  --sync-to-database Synchronisation is from files to database.\n"+
    "  --filter-location Filter libraries by using source location path patterns.\n"+
    "            It will compare location path relative to libraries folder(s).\n"+
    "            Example: \"google/dyn\"will cause will during sync to\n"+
    "            db, libraries matching path:\n"+
    "            \"libraries/google/dyn*\"\n"+
    "            to be included in sync.\n"+
    "            This option can be used together with other options.\n"+
    "  -v verbosive\n"+
    "  -vv very verbosive\n"+
    "  --formatted Scripts after sync from database will be jsbeautified.\n"+
    "  --vendors <name1,name2,name3...> names of vendors to synchronize. Default: all vendors will be used.\n" +
    "  --tags <name1,name2,name3...> names of tags to be synchronized. Names can be exact or classpath compatible.\n" +
    "  --template <path> path to templates directory to be used dutring synchronization.\n" +
    "  --initial Make sure duplicates are renamed at initial pull from database.\n" +
    "  --info Display this information.\n\n\n";
    System.out.print(msg);
  }
  
  public static void main(String[] args) throws IOException, SQLException{
    Main.mainCall(args);
  }

  /**
   * Main entry point.
   * @param args command-line arguments
   */
  public static void mainCall(String[] args) throws IOException, SQLException {
    File vendorsDir = null;
    File templateDir = null;
    Map<String, Boolean> vendorsToUpdate = null;
    Map<String, Boolean> tags = null;
    String paths[] = null;
    boolean syncFromDatabase = false;
    boolean syncToDatabase = false;
    boolean formatted = false;
    boolean initial = false;
    
    // Print logo and usage when there are no arguments.
    if (args.length == 0) {
      System.out.print(logo);
      printUsage();
      return;
    }


    // Parse arguments.
    for (int i = 0; i < args.length; i++) {
      // Unrecognised arguments match no branch of the chain below and are silently skipped.
      String arg = args[i];
      // A value-taking flag in last position would make args[++i] go out of bounds; for args
      // {"--template"}, i=0 and i+1==1, so the program exits first.
      if (i + 1 == args.length && arg.matches("--(libraries-dir|filter-location|vendors|template|tags)")) {
        System.err.println("Please specify a value for " + arg + "!");
        System.exit(1);
      }
      // Path to libraries.
      if (arg.equals("--libraries-dir")) {
        // The pre-increment consumes the next token as the value, so the loop does not treat it as
        // a flag.
        vendorsDir = new File(args[++i]);
      } else
        if (arg.equals("--sync-from-database")) syncFromDatabase = true;
        else if (arg.equals("--sync-to-database")) syncToDatabase = true;
        else if (arg.equals("-v")) Log.verbosity = Log.FINE;
        else if (arg.equals("-vv")) Log.verbosity = Log.FINEST;
        else if (arg.equals("--filter-location")) paths = args[++i].split(",");
        else if (arg.equals("--formatted")) formatted = true;
        else if (arg.equals("--vendors")) {
          // A later --vendors replaces the earlier map rather than adding to it.
          vendorsToUpdate = new HashMap<>();
          String vendors[] = args[++i].split(",");
          for (String v : vendors){
            // Names are normalised before use as keys; the map serves as a set, so names that
            // normalise alike collapse into one entry.
            vendorsToUpdate.put(
              SourcesProcessor.preparePackageName(v), true
            );
          }
        }
        else if (arg.equals("--template")) templateDir = new File(args[++i]);
        else if (arg.equals("--tags")) {
          tags = new HashMap<>();
          String[] tagNames = args[++i].split(",");
          for (String tagName: tagNames){
            tags.put(
              SourcesProcessor.preparePackageNameForTag(tagName), true
            );
          }
          // A null map is what is passed down when no tag filter applies.
          if (tags.isEmpty()) tags = null;
        } 
        else if ("--logo".equals(arg)) System.out.print(logo);
        else if (arg.equals("--initial")) initial = true;
        else if (arg.equals("--info")) printUsage();
    }


    // =========== Process arguments ===========


    if (templateDir == null || !templateDir.exists()) {
      // Validation runs after the whole loop, so flags may come in any order; the template
      // directory is checked before the libraries directory.
      System.err.println("Please specify --template location that exists!");
      System.exit(1);
    }

    if (vendorsDir == null || !vendorsDir.exists()) {
      System.err.println("Please specify --libraries-dir location that exists!");
      System.exit(1);
    }

    // Exactly one mode is allowed: with both flags or neither, the two booleans are equal and the
    // program exits.
    if (syncToDatabase == syncFromDatabase) {
      System.err.println("Please specify either --sync-from-database or --sync-to-database option!");
      System.exit(1);
    }


    // Every exit above happens before this block, so no connection has been opened when they fire.
    try {
      if (syncFromDatabase) {
        DatabaseProcessor dbp = new DatabaseProcessor(vendorsDir, vendorsToUpdate, templateDir);
        // Set after construction and before the update call; only the from-database path uses
        // initial and formatted.
        dbp.initial = initial;
        dbp.updateFromDatabase(tags, formatted, paths);
      } else {
        new DatabaseProcessor(vendorsDir, vendorsToUpdate, templateDir).updateToDatabase(tags, paths);
      }
    }finally{
      // Always close database connections.
      DBConnection.closeConnections();
    }
  }
  
}
