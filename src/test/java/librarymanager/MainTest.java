/*
 * Drives the program end to end: each test empties the qtag tables, seeds rows with plain SQL,
 * runs Main.mainCall with command-line arguments, then checks the files written under a temporary
 * directory and the rows read back. Pulls (--sync-from-database) turn rows into vendor.json and
 * Tag.js files, and pushes (--sync-to-database) turn edited files back into rows. The sql and
 * query helpers go through DBConnection's shared pool, and capture swaps System.out so that Log
 * output can be matched.
 */
package librarymanager;

import static org.junit.jupiter.api.Assertions.*;

import com.qubitdigital.FSUtils;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import librarymanager.data.Library;
import librarymanager.data.Vendor;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program's jobs, run through Main against the MariaDB of db.properties. */
class MainTest {

    /**
     * JUnit gives each test a fresh empty directory, so files from one test never reach another.
     */
    @TempDir
    File dir;

    @BeforeEach
    void emptyTables() throws Exception {
        // Log.verbosity is a static field, so a -v or -vv run in an earlier test would otherwise
        // leave the lower level in place.
        Log.verbosity = Level.INFO;
        sql("DELETE FROM qtag.vendor", "DELETE FROM qtag.scripttemplate", "DELETE FROM qtag.param", "DELETE FROM qtag.universalvar");
    }

    /**
     * Runs each statement in turn on one pooled connection and stops at the first that throws.
     */
    static void sql(String... statements) throws Exception {
        Connection conn = DBConnection.borrowConnection();
        try {
            for (String s : statements) {
                conn.createStatement().executeUpdate(s);
            }
        } finally {
            // Done in finally so that a failing statement still puts the connection back on the
            // free list for the next borrower.
            DBConnection.returnConnection(conn);
        }
    }

    /**
     * Flattens the result into text: columns joined by "|" and each row ended by a new line, so
     * two rows of one column read "stale\nstale\n".
     */
    static String query(String sql) throws Exception {
        Connection conn = DBConnection.borrowConnection();
        try {
            ResultSet rs = conn.createStatement().executeQuery(sql);
            StringBuilder sb = new StringBuilder();
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // The separator is chosen per column: for three columns, "|" follows columns 1
                    // and 2 and the new line follows column 3.
                    sb.append(rs.getString(i)).append(i < rs.getMetaData().getColumnCount() ? "|" : "\n");
                }
            }
            return sb.toString();
        } finally {
            DBConnection.returnConnection(conn);
        }
    }

    /**
     * Puts the template folder and the temporary libraries directory ahead of the caller's
     * arguments, so every job reads and writes only this test's directory.
     */
    String run(String... args) throws Exception {
        List<String> all = new ArrayList<>(List.of("--template", "template", "--libraries-dir", dir.getPath()));
        all.addAll(List.of(args));
        return capture(all.toArray(new String[0]));
    }

    /**
     * Returns only what went to System.out; Log.error writes to System.err, so errors never show
     * up in the returned text.
     */
    static String capture(String[] args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            Main.mainCall(args);
        } finally {
            // Restored in finally so a throwing mainCall cannot leave later tests printing into a
            // dead buffer.
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    String read(String path) throws Exception {
        return FileUtils.readFileToString(new File(dir, path), StandardCharsets.UTF_8);
    }

    /**
     * Row 10 carries markup with an inline script and a pre using the token ${acct}; row 11 has a
     * src script plus an inline one; row 12 already has version v1 and its own sources_location.
     * Param 20 binds acct to universal variable 5 and template 10.
     */
    static void insertRows() throws Exception {
        sql("INSERT INTO qtag.vendor VALUES (1, 'Acme Corp', 'Acme tags', 'http://acme/i.png'), (2, 'Other', 'o', '')",
                "INSERT INTO qtag.universalvar VALUES (5, 'Page', 'universal_variable.page', 'the page')",
                "INSERT INTO qtag.scripttemplate (id, name, description, html, pre, script, post, version, sources_location, vendor_id) VALUES "
                + "(10, 'Pixel One', 'first', '<div>x</div><script> var a = 1; </script>', 'var acct = \"${acct}\";', NULL, 'done();', NULL, NULL, 1),"
                + "(11, 'Loader', 'second', '<script src=\"http://cdn/x.js\"></script><script>go();</script>', '', 'extra();', '', NULL, NULL, 1),"
                + "(12, 'Other Tag', '', '', '', 'o();', '', 'v1', 'other/othertag/v1', 2)",
                "INSERT INTO qtag.param VALUES (20, 'Account', 'acc', 'acct', 1, 5, 10, NULL)");
    }

    @Test
    void usageAndVerbosity() throws Exception {
        // With no arguments the program prints its usage text.
        assertTrue(capture(new String[0]).contains("--sync-from-database Synchronization is from database."));
        insertRows();
        // Vendor progress lines need -v, and the per-tag parameter lines only show at -vv.
        assertFalse(run("--sync-from-database").contains("Vendor Acme Corp ..."));
        assertTrue(run("--sync-from-database", "-v").contains("Vendor Acme Corp ..."));
        assertFalse(run("--sync-from-database", "-v").contains("Getting parameters for tag with id: 10"));
        assertTrue(run("--sync-from-database", "-vv").contains("Getting parameters for tag with id: 10"));
    }

    @Test
    void pullWritesVendorsAndLibraries() throws Exception {
        insertRows();
        run("--sync-from-database");
        // Folder names come from the names lowercased without spaces, so "Acme Corp" and "Pixel
        // One" give acmecorp/pixelone, with v1 where the row has no version.
        assertTrue(read("acmecorp/vendor.json").contains("\"id\": 1,\n\"name\": \"Acme Corp\""));
        assertTrue(read("other/vendor.json").contains("\"name\": \"Other\""));
        String pixel = read("acmecorp/pixelone/v1/Tag.js");
        assertTrue(pixel.contains("libraries[\"acmecorp.pixelone.v1\"]") && pixel.contains("versionSuffix: \".v1\""));
        // The inline script is taken out of the markup and ends up between the SCRIPT markers
        // below, while the pre's "${acct}" becomes a valueForToken call.
        assertTrue(pixel.contains("html: \"<div>x</div>\""));
        assertTrue(pixel.contains("token: \"acct\",\n\t\t\tcanHaveDefaultValue: true,\n\t\t\tuv: \"universal_variable.page\""));
        assertTrue(pixel.contains("/*~SCRIPT*/var a = 1;/*~SCRIPT*/"));
        assertTrue(pixel.contains("/*~PRE*/var acct = this.valueForToken(\"acct\");/*~PRE*/"));
        assertTrue(pixel.contains("/*~POST*/done();/*~POST*/"));
        String loader = read("acmecorp/loader/v1/Tag.js");
        // Where the markup has a src script, both scripts stay in the html, rewritten with a type
        // attribute and escaped for the JS string.
        assertTrue(loader.contains("html: \"<!--@SRC@--><script type=\\\"text/javascript\\\" src=\\\"http://cdn/x.js\\\"></script>"
                + "<script type=\\\"text/javascript\\\">go();\\n</script>\""));
        assertTrue(loader.contains("/*~SCRIPT*/extra();/*~SCRIPT*/"));
        assertTrue(read("other/othertag/v1/Tag.js").contains("/*~SCRIPT*/o();/*~SCRIPT*/"));
        // The pull also writes the derived locations and version back to rows 10 and 11; row 12 is
        // left out because it came with them already set.
        assertEquals("10|acmecorp/pixelone/v1|acmecorp/pixelone|v1\n11|acmecorp/loader/v1|acmecorp/loader|v1\n",
                query("SELECT id, sources_location, master_sources_location, version FROM qtag.scripttemplate WHERE id < 12 ORDER BY id"));
    }

    @Test
    void pushUpdatesAndInserts() throws Exception {
        insertRows();
        run("--sync-from-database");
        File pixel = new File(dir, "acmecorp/pixelone/v1/Tag.js");
        // Renames the tag and rebinds its parameter to a universal variable that does not exist
        // yet in the table.
        FSUtils.replaceStringInFile("Pixel One", "Pixel Uno", pixel, false);
        FSUtils.replaceStringInFile("universal_variable.page", "universal_variable.user", pixel, false);
        // A copy of the same Tag.js in a new folder, with a vendor.json whose id is -1, should be
        // pushed as a new vendor with a new tag.
        FileUtils.copyFile(pixel, new File(dir, "newco/widget/v1/Tag.js"));
        FileUtils.writeStringToFile(new File(dir, "newco/vendor.json"),
                "{\"id\": -1, \"name\": \"New Co\", \"imageUrl\": \"\", \"description\": \"new\"}", StandardCharsets.UTF_8);
        run("--sync-to-database");

        // The push updates row 10 in place and stores a revision of 30 to 32 characters.
        assertTrue(query("SELECT name, LENGTH(revision) FROM qtag.scripttemplate WHERE id = 10").matches("Pixel Uno\\|3[0-2]\n"));
        assertEquals("acct|1|universal_variable.user\n", query("SELECT p.token, p.has_default_value, u.js_name FROM qtag.param p"
                + " JOIN qtag.universalvar u ON u.id = p.universalvar_id WHERE p.scripttemplate_id = 10"));
        String newVendor = query("SELECT id FROM qtag.vendor WHERE name = 'New Co'").trim();
        // The id given to the inserted vendor is written back into its vendor.json.
        assertTrue(read("newco/vendor.json").contains("\"id\": " + newVendor + ","));
        assertEquals("Pixel Uno|1\n", query("SELECT s.name, COUNT(p.id) FROM qtag.scripttemplate s JOIN qtag.param p ON p.scripttemplate_id = s.id"
                + " WHERE s.vendor_id = " + newVendor + " AND s.sources_location = 'newco/widget/v1' GROUP BY s.id"));

        // A pull, push, pull round trip must leave every Tag.js byte for byte as it was.
        String before = read("acmecorp/pixelone/v1/Tag.js") + read("acmecorp/loader/v1/Tag.js") + read("newco/widget/v1/Tag.js");
        run("--sync-from-database");
        run("--sync-to-database");
        run("--sync-from-database");
        assertEquals(before, read("acmecorp/pixelone/v1/Tag.js") + read("acmecorp/loader/v1/Tag.js") + read("newco/widget/v1/Tag.js"));
    }

    @Test
    void filtersLimitPullAndPush() throws Exception {
        insertRows();
        // --vendors matches the vendor name, so only the other folder is written.
        run("--sync-from-database", "--vendors", "Other");
        assertArrayEquals(new String[]{"other"}, dir.list());
        FileUtils.cleanDirectory(dir);
        // --tags matches the tag name, here keeping only the loader.
        run("--sync-from-database", "--tags", "Loader");
        assertTrue(new File(dir, "acmecorp/loader/v1/Tag.js").exists());
        assertFalse(new File(dir, "acmecorp/pixelone").exists() || new File(dir, "other/othertag").exists());
        FileUtils.cleanDirectory(dir);
        // --filter-location matches the start of the folder path.
        run("--sync-from-database", "--filter-location", "other/");
        assertTrue(new File(dir, "other/othertag/v1/Tag.js").exists());
        assertFalse(new File(dir, "acmecorp/loader").exists());

        run("--sync-from-database");
        // Every row is spoiled, so each filtered push below shows by the restored names exactly
        // which tags it wrote back.
        sql("UPDATE qtag.scripttemplate SET name = 'stale'");
        run("--sync-to-database", "--vendors", "Other");
        assertEquals("stale\nstale\nOther Tag\n", query("SELECT name FROM qtag.scripttemplate ORDER BY id"));
        run("--sync-to-database", "--tags", "Loader");
        assertEquals("stale\nLoader\nOther Tag\n", query("SELECT name FROM qtag.scripttemplate ORDER BY id"));
        run("--sync-to-database", "--filter-location", "acmecorp/pixel");
        assertEquals("Pixel One\nLoader\nOther Tag\n", query("SELECT name FROM qtag.scripttemplate ORDER BY id"));
    }

    @Test
    void initialRenamesDuplicates() throws Exception {
        sql("INSERT INTO qtag.vendor VALUES (1, 'Acme', '', '')",
                "INSERT INTO qtag.scripttemplate (id, name, script, vendor_id) VALUES (10, 'Dup', 'a();', 1), (11, 'Dup', 'b();', 1)");
        // Under --initial the second tag with the same name under the same vendor gets the folder
        // dupr1 instead of clashing with dup.
        run("--sync-from-database", "--initial");
        assertTrue(read("acme/dup/v1/Tag.js").contains("/*~SCRIPT*/a();/*~SCRIPT*/"));
        assertTrue(read("acme/dupr1/v1/Tag.js").contains("/*~SCRIPT*/b();/*~SCRIPT*/"));
    }

    @Test
    void formattedPullStillPushes() throws Exception {
        sql("INSERT INTO qtag.vendor VALUES (1, 'Acme', '', '')",
                "INSERT INTO qtag.scripttemplate (id, name, script, vendor_id) VALUES "
                + "(10, 'Fmt', 'var s = \"a;{b}\"; if (x) { y(/[;}]/g); } for (i = 0; i < 2; i++) z(i);', 1)");
        run("--sync-from-database", "--formatted");
        // --formatted breaks the script after statements and braces, indenting with tabs, but
        // leaves the ";" and braces inside the string, the regex and the for header alone.
        assertTrue(read("acme/fmt/v1/Tag.js").contains("/*~SCRIPT*/var s = \"a;{b}\";\n\t\tif (x) {\n\t\t\ty(/[;}]/g);\n\t\t}\n"
                + "\t\tfor (i = 0; i < 2; i++) z(i);\n\t\t/*~SCRIPT*/"));
        // Clearing the column shows that the push takes the formatted text from the file rather
        // than keeping the old value.
        sql("UPDATE qtag.scripttemplate SET script = ''");
        run("--sync-to-database");
        assertTrue(query("SELECT script FROM qtag.scripttemplate").startsWith("var s = \"a;{b}\";\n\t\tif (x) {"));
    }

    @Test
    void sourcesProcessorPublicCalls() throws Exception {
        insertRows();
        run("--sync-from-database");
        // A folder with no version level, holding a copy whose upgradeable flag is switched to
        // false.
        FileUtils.copyFile(new File(dir, "acmecorp/pixelone/v1/Tag.js"), new File(dir, "flat/pixel/Tag.js"));
        FSUtils.replaceStringInFile("upgradeable: true", "upgradeable: false", new File(dir, "flat/pixel/Tag.js"), false);
        Vendor flat = new Vendor();
        flat.location = "flat";
        List<Library> seen = new ArrayList<>();
        // Reads the tags under the vendor's location and hands each one to the callback; only the
        // single flat/pixel library is found.
        new SourcesProcessor(dir, new File("template")).forEachLibrary(flat, seen::add);
        assertEquals(1, seen.size());
        assertEquals("Pixel One|flat" + File.separator + "pixel|acct|false", seen.get(0).name + "|" + seen.get(0).sources_location
                + "|" + seen.get(0).parameters.get(0).token + "|" + seen.get(0).upgradeable);

        // Only the two pulled vendors come back; the flat folder, which has no vendor.json, is not
        // among them.
        List<Vendor> vendors = SourcesProcessor.readVendorsFromLocation(dir, null, true, false);
        vendors.sort((a, b) -> a.name.compareTo(b.name));
        assertEquals(2, vendors.size());
        assertEquals(List.of("Loader", "Pixel One"), vendors.get(0).libraries.stream().map(l -> l.name).sorted().toList());
        assertEquals("Other Tag", vendors.get(1).libraries.get(0).name);
    }
}
