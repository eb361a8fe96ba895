/*
 * Synchronizes script library records between a relational database and vendor directories on
 * disk, in both directions. updateFromDatabase loads vendor rows, their scripttemplate rows,
 * parameters and universal variables into Vendor and Library objects, and hands each selected
 * library to SourcesProcessor to be written. Afterwards it stores the sources location back for
 * libraries that had no version. updateToDatabase reads vendors and libraries from disk, creates
 * or updates vendor rows matched by normalized name, and then updates or inserts each selected
 * library and its parameters, keyed by sources_location. Both directions honour the
 * vendorsToUpdate filter set in the constructor, and every database helper borrows a pooled
 * connection from DBConnection and returns it in a finally block.
 */
package librarymanager;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import librarymanager.data.Library;
import librarymanager.data.Parameter;
import librarymanager.data.Vendor;
import librarymanager.utils.Utils;

/**
 * This class handles all DB operations related with Libraries (@see Library.java).
 * Thre is two method available: updateFromDatabase() (for synchronizing the DB -> filesystem);
 * and method updateToDatabase() for synchronizing DB from filesystem.
 */
public class DatabaseProcessor {

    /**
     * When true, updateFromDatabase renames repeated library names within a vendor before writing
     * anything, but only for libraries whose sources location is still blank.
     */
    public boolean initial = false;
    /**
     * Root directory with one subdirectory per vendor. updateFromDatabase writes into it and
     * updateToDatabase reads from it.
     */
    File vendorsDir = null;
    File templateDir = null;

    /**
     * A null vendorsToUpdate means no vendor filter. Otherwise its keys are compared against
     * preparePackageName of a vendor's location or name, so the keys must already be in that
     * normalized form.
     */
    public DatabaseProcessor(File vendorsDir, Map<String, Boolean> vendorsToUpdate, File templatedir) {
        this.vendorsDir = vendorsDir;
        this.vendorsToUpdate = vendorsToUpdate;
        this.templateDir = templatedir;
    }

    /**
     * Writes libraries from the DB to the local vendor directories, optionally
     * filtered by tag names or source location prefixes.
     */
    void updateFromDatabase(final Map<String, Boolean> tagsToUpdate, final boolean formatted, final String[] paths) throws IOException {
        long start = System.currentTimeMillis();
        try {

            // The no-argument overload loads every vendor row unfiltered, so the vendor filter is
            // applied in the loops below instead.
            List<Vendor> vendors = getVendors();

            int count = 0;
            SourcesProcessor fm = new SourcesProcessor(vendorsDir, templateDir);
            Log.info("Fetching all vendors from db...");
            for (Vendor v : vendors) {
                // A vendor is selected when there is no filter or when the filter holds the
                // normalized location or name. Appending "" turns a null field into the text
                // "null" rather than passing null to preparePackageName.
                if (
                         (vendorsToUpdate == null ||
                        vendorsToUpdate.containsKey(
                               SourcesProcessor.preparePackageName(v.location +"")) ||
                                vendorsToUpdate.containsKey(
                                SourcesProcessor.preparePackageName(v.name +"")))
                        ) {

                    // Libraries are loaded only for selected vendors, and the second loop reads
                    // them back through v.libraries.
                    List<Library> libs = getLibrariesForVendor(v);
                    count += libs.size();
                    v.libraries = libs;


                    // on initial run, rename repeated names of libraries that have no sources location yet
                    int cntr = 1;
                    // cntr is declared per vendor, so suffixes restart at R1 for each vendor.
                    // Example with rows ordered by id, all named Foo and all without a location:
                    // the first keeps Foo, the second becomes Foo R1 and the third Foo R2, because
                    // the check is against the original name, which stays in the map.
                    if (initial) {
                        HashMap<String, String> duplicates = new HashMap<>();
                        for (Library l : libs) {
                            if ((l.sources_location == null || "".equals(l.sources_location.trim())) && duplicates.containsKey(l.name)) {
                                l.name = l.name + " R" + (cntr++);
                                Log.info("DUPLICATED name detected. Set to: " + l.name);
                            }
                            // Every name is recorded, including names of libraries that have a
                            // location, so a later location-less library with the same name is
                            // still renamed.
                            duplicates.put(l.name, "true");
                        }
                    }
                }
            }
            Log.info("Vendors found (total): " + vendors.size());
            Log.info("Libraries found (total): " + count);
            // With a filter, this count is the number of filter keys, not the number of vendors
            // that actually matched.
            Log.info("Processing " + (vendorsToUpdate == null ? vendors.size() : vendorsToUpdate.size()) + " vendors:");
            Log.info(" ---- >Read from DB took: " + (System.currentTimeMillis() - start) + "ms");
            start = System.currentTimeMillis();

            // Collects the objects returned by saveLibrary rather than the loaded ones, because
            // those returned objects carry the sources location to store back.
            List<Library> libs = new ArrayList<>();
            for (Vendor v : vendors) {
                if (vendorsToUpdate == null || vendorsToUpdate.containsKey(SourcesProcessor.preparePackageName(v.location +"")) ||
                        vendorsToUpdate.containsKey(SourcesProcessor.preparePackageName(v.name +"")) ) {

                    Log.fine("Vendor " + v.name + " ...");

                    // The vendor directory is created for every selected vendor, even when none of
                    // its libraries pass the tag or path selection.
                    fm.createVendorDirectory(v);
                    int counter = 0;
                    int outofcounter = 0;
                    if (v.libraries != null) {
                        for (Library lib : v.libraries) {
                            // With neither tags nor paths given, every library is written.
                            // Otherwise a library is written when its normalized tag name is in
                            // tagsToUpdate or its sources_location starts with one of the paths;
                            // either match is enough.
                            if ((tagsToUpdate == null && paths == null) || (tagsToUpdate != null && tagsToUpdate.containsKey(SourcesProcessor.preparePackageNameForTag(lib.name))) || (paths != null && srcLocationMatches(lib.sources_location, paths))) {
                                libs.add(fm.saveLibrary(lib, v.location, formatted));
                                counter++;
                            }
                            // outofcounter counts all of the vendor's libraries, giving the
                            // "written/total" figure in the log.
                            outofcounter++;
                        }
                    }
                    // Logs at info only when something was written, keeping vendors with no
                    // matches at fine level.
                    if (counter > 0) {
                        Log.info("Processed " + counter + "/" + outofcounter + " libraries for the " + v.name + " vendor.");
                    } else {
                        Log.fine("Processed " + counter + "/" + outofcounter + " libraries for the " + v.name + " vendor.");
                    }
                }
            }

            //update all sources locations
            for (Library lib : libs) {
                // newlyCreated is set in getLibrariesForVendor when the DB version was empty. Only
                // those rows get their location, master location and version stored, now that
                // saveLibrary has produced them.
                if (lib.newlyCreated) {
                    updateSourceLocation(lib.id, lib);
                }
            }
            Log.info("Fetching and full generating from DB took: " + (System.currentTimeMillis() - start) + "ms");
        } catch (SQLException ex) {
            // SQL errors are logged here and not rethrown, so the method returns normally.
            // IOException from SourcesProcessor still reaches the caller.
            Logger.getLogger(DatabaseProcessor.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Writes sources_location, its derived master location and the version to the row with the
     * given id. Any failure is only logged at fine level and swallowed, so one failed row does not
     * stop the loop in updateFromDatabase.
     */
    private void updateSourceLocation(long id, Library lib) {
        Connection conn = DBConnection.borrowConnection();

        try {
            String sql = "UPDATE `qtag`.`scripttemplate`"
                    + " SET "
                    + " `sources_location`= ?,"
                    + " `master_sources_location`= ?,"
                    + " `version` = ? "
                    + " WHERE `id`= ?";
            PreparedStatement st = conn.prepareStatement(sql);

            st.setString(1, lib.sources_location);
            st.setString(2, Library.getVersionsLocation(lib.sources_location));
            st.setString(3, lib.version);
            st.setLong(4, id);

            st.executeUpdate();

        } catch (Exception ex) {
            Log.fine("Possible exception while updating source location:" + ex.getMessage());
        } finally {
            DBConnection.returnConnection(conn);
        }
    }
    /**
     * Vendor filter shared by both sync directions and by getVendors(boolean). Null means all
     * vendors.
     */
    Map<String, Boolean> vendorsToUpdate = null;

    void updateToDatabase(final Map<String, Boolean> tagsToUpdate, final String[] paths) throws SQLException {
        // DB vendors are loaded first so each vendor found on disk can be matched to an existing
        // row and reuse its id.
        List<Vendor> allVendors = getVendors();
        long start = System.currentTimeMillis();
        int counter = 0;
        // The disk read is given the same filter, so only the selected vendor directories come
        // back.
        List<Vendor> vendors = SourcesProcessor.readVendorsFromLocation(vendorsDir, vendorsToUpdate);
        for (Vendor v : vendors) {
            boolean vendorExists = false;
            // The loop does not break, so if several DB vendors normalize to the same name, the
            // last one's id is kept.
            for (Vendor dv : allVendors) {
                if (SourcesProcessor.preparePackageName(v.name).equals(SourcesProcessor.preparePackageName(dv.name))) {
                    vendorExists = true;
                    v.id = dv.id;
                }
            }
            if (!vendorExists) {
                // A vendor with no matching row gets a freshly generated id from createVendorInDB.
                v.id = createVendorInDB(v);
                Log.fine("Created vendor" + v.name);
            } else {
                long res = updateVendorInDB(v);
                // res is the number of affected rows; 0 is logged as NO.
                Log.fine("Updated vendor" + v.name + ": " + (res == 0 ? "NO " : "YES"));
            }

            try {
                // save vendor conf as json (ensure ID)
                Log.fine("Updating vendor file." + v.name);
                // The vendor JSON is rewritten so that the file on disk holds the DB id. A write
                // failure is logged, and the vendor's libraries are still processed.
                SourcesProcessor.writeVendorJson(new File(vendorsDir, v.location), v);
            } catch (IOException ex) {
                Log.error("Error while saving vendor json file: " + ex.getMessage());
            }
            try {
                // The vendor must already carry its DB id here, because updateDBForLibrary uses
                // v.id for the vendor_id column.
                List<Library> libs = SourcesProcessor.readLibrariesFromDisk(v, vendorsDir.getAbsolutePath(), false);

                int lcount = 0;
                for (Library l : libs) {
                    boolean update = false;

                    // The selection rules match updateFromDatabase: no tags and no paths means
                    // every library, otherwise a tag or path match is needed.
                    if (tagsToUpdate == null && paths == null) {
                        update = true;
                    }

                    if (!update && tagsToUpdate != null) {
                        // Appending "" means a null name is normalized as the text "null" instead
                        // of failing.
                        String lname = SourcesProcessor.preparePackageNameForTag(l.name + "");

                        if (tagsToUpdate.containsKey(lname)) {
                            update = true;
                        }
                    }
                    if (!update && paths != null) {
                        if (srcLocationMatches(l.sources_location, paths)) {
                            update = true;
                        }
                    }

                    if (update) {
                        Log.info("Updating from library at " + l.sources_location + "...");
                        // May throw. The catch below then skips the rest of this vendor's
                        // libraries, while those already written stay in the DB and in the
                        // counters.
                        updateDBForLibrary(v, l);
                        lcount++;
                        counter++;
                    }
                }
                if (lcount > 0) {
                    Log.info("Updated " + lcount + " libraries for vendor " + v.name);
                } else {
                    Log.fine("Updated " + lcount + " libraries for vendor " + v.name);
                }
            } catch (Exception e) {
                // Any failure is confined to one vendor. The loop moves on to the next vendor, and
                // updateToDatabase only throws SQLException from the initial getVendors call or
                // from creating or updating a vendor row.
                Log.error("Error", e);
            }
        }
        Log.info("Updated " + counter + " libraries in total. ");
        Log.info("Processed all libs in: " + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Returns true when srcLoc starts with any of the given prefixes, or when paths is null. With
     * non-null paths, a null srcLoc or an empty array gives false. Example: "acme/lib/1.0" with
     * paths {"acme/"} is true; with {"other/"} it is false.
     */
    private static boolean srcLocationMatches(String srcLoc, final String[] paths) {

        if (srcLoc != null && paths != null) {
            for (int i = 0; i < paths.length; i++) {
                if (srcLoc.startsWith(paths[i])) {
                    return true;
                }
            }
        }
        if (paths == null) {
            return true;
        }
        return false;

    }

    /**
     * Returns category_id of the first row whose sources_location equals location exactly, or -1
     * when no row matches.
     */
    private static long findLibraryCategoryByLocation(String location) throws SQLException {
        Connection conn = DBConnection.borrowConnection();
        try {
            String sql = "select category_id from `qtag`.`scripttemplate` where `sources_location` = ?";
            PreparedStatement st = conn.prepareStatement(sql);
            st.setString(1, location);

            ResultSet rs = st.executeQuery();

            if (rs.next()) {
                return rs.getLong("category_id");
            }

        } finally {
            DBConnection.returnConnection(conn);
        }

        return -1;
    }

    /**
     * Returns the id of the first row with exactly this sources_location, or -1.
     * updateOrCreateParameter treats any value of 0 or below as a missing library.
     */
    private static long findLibraryIdByLocation(String location) throws SQLException {
        Connection conn = DBConnection.borrowConnection();
        try {
            String sql = "select `id` from `qtag`.`scripttemplate` where `sources_location` = ?";
            PreparedStatement st = conn.prepareStatement(sql);
            st.setString(1, location);

            ResultSet rs = st.executeQuery();

            if (rs.next()) {
                return rs.getLong("id");
            }

        } finally {
            DBConnection.returnConnection(conn);
        }

        return -1;
    }

    private long clearParametersForLibrary(long id) throws SQLException {
        Connection conn = DBConnection.borrowConnection();
        try {
            String sql = "UPDATE `qtag`.`param`"
                    + " SET"
                    + " `scripttemplate_id`=-10"
                    + " WHERE `scripttemplate_id`= ?";
            PreparedStatement st = conn.prepareStatement(sql);

            st.setLong(1, id);

            return st.executeUpdate();

        } catch (Exception ex) {
            Log.fine("Possible exception while reseting parameters:" + ex.getMessage());
        } finally {
            DBConnection.returnConnection(conn);
        }
        return -1;
    }

    /**
     * Upserts one library row keyed by sources_location. It first tries an UPDATE, inserts a new
     * row with a fresh id when no row matched, and then syncs the parameters. The library row has
     * to exist before updateParameters runs, because each parameter looks its library up by
     * location and throws when none is found.
     */
    public void updateDBForLibrary(Vendor v, Library l) throws SQLException, IOException {
        Connection conn = DBConnection.borrowConnection();

        //generate md5
        String md5fp = "";
        try {
            String str = l.getFullStringForMD5();
            MessageDigest md = MessageDigest.getInstance("MD5");

            // Signum 1 keeps the digest positive, and toString(16) drops leading zero digits, so
            // the hex string can be shorter than 32 characters. For example, a digest starting
            // with byte 0x0a yields text starting with "a".
            md5fp = new BigInteger(1, md.digest(str.getBytes("UTF-8"))).toString(16);
        } catch (NoSuchAlgorithmException ex) {
            // If MD5 is unavailable, the error is logged and the fingerprint keeps its initial
            // value, so the sync still goes ahead.
            Logger.getLogger(DatabaseProcessor.class.getName()).log(Level.SEVERE, null, ex);
        }
        Log.fine("MD5: " + md5fp);

        try {

            /*
             1. check if location exist, and if exists update script.
             */
            Log.finest("Trying first updating... checking if any sourse with location already exist.");

            // The vendor_id assignment is included only for a non-negative vendor id. This shifts
            // the positions of revision and of the WHERE parameter, which is why the index counter
            // below is used.
            String sql = "UPDATE `qtag`.`scripttemplate`"
                    + " SET"
                    + " `name`= ? ,"
                    + " `description`= ? ,"
                    + " `html`= ? ,"
                    + " `pre`= ? ,"
                    + " `script`= ? ,"
                    + " `post`= ? ,"
                    + " `location_id`= ? ,"
                    + " `position_id`= ? ,"
                    + " `location_detail`= ? ,"
                    + " `image_url`= ? ,"
                    + " `uses_doc_write`= ? ,"
                    + " `async`= ? ,"
                    + " `private`= ? ,"
                    + " `version`= ? ,"
                    + " `master_sources_location`= ? ,"
                    + " `url`= ? ,"
                    + " `upgradeable`= ? , "
                    + (v.id >= 0 ? "`vendor_id`=?, " : "")
                    + "`revision`= ? "
                    + " where `sources_location` = ?";

            PreparedStatement st = conn.prepareStatement(sql);

            st.setString(1, l.name);
            st.setString(2, Utils.emptyForNull(l.description));
            st.setString(3, Utils.emptyForNull(l.html));
            st.setString(4, Utils.emptyForNull(l.pre));
            st.setString(5, Utils.emptyForNull(l.script));
            st.setString(6, Utils.emptyForNull(l.post));
            st.setLong(7, l.location_id);
            st.setLong(8, l.position_id);
            st.setString(9, Utils.emptyForNull(l.location_detail));
            st.setString(10, Utils.emptyForNull(l.image_url));
            st.setLong(11, l.uses_doc_write ? 1 : 0);
            st.setLong(12, l.async ? 1 : 0);
            st.setLong(13, l.isPrivate ? 1 : 0);
            st.setString(14, l.version);
            st.setString(15, Utils.emptyForNull(l.sources_location));

            // Computed once and reused by the INSERT branch for master_sources_location.
            String masterSourcesLocation = Library.getVersionsLocation(l.sources_location);

            st.setString(15, masterSourcesLocation);
            st.setString(16, Utils.emptyForNull(l.url));
            st.setInt(17, (l.upgradeable ? 1 : 0));

//vendor ID
            int index = 18;
            if (v.id >= 0) {
                st.setLong(index++, v.id);
            }
            st.setString(index++, md5fp);

            st.setString(index, Utils.emptyForNull(l.sources_location));

            long results = st.executeUpdate();

            // Zero affected rows means no row has this sources_location yet, so the library is
            // inserted as a new row.
            if (results == 0) {
                // insert it as new script (external libraries)
                Log.finest("Failed to update, trying to create a new script with default category with ID: 1L ");

                sql = "INSERT INTO `qtag`.`scripttemplate` (`name`, `description`, `html`, `pre`, `script`, "
                        + "`post`, `location_id`, `position_id`, `location_detail`, `image_url`, "
                        + "`uses_doc_write`, `async`, `private`, `sources_location`, `id`, `category_id`, "
                        + "`version`, `vendor_id`, `master_sources_location`,`url`,"
                        + " `upgradeable`,`revision` ) "
                        //insert values
                        + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";

                st = conn.prepareStatement(sql);

                st.setString(1, l.name);
                st.setString(2, Utils.emptyForNull(l.description));
                st.setString(3, Utils.emptyForNull(l.html));
                st.setString(4, Utils.emptyForNull(l.pre));
                st.setString(5, Utils.emptyForNull(l.script));
                st.setString(6, Utils.emptyForNull(l.post));
                st.setLong(7, l.location_id);
                st.setLong(8, l.position_id);
                st.setString(9, Utils.emptyForNull(l.location_detail));
                st.setString(10, Utils.emptyForNull(l.image_url));
                st.setLong(11, l.uses_doc_write ? 1 : 0);
                st.setLong(12, l.async ? 1 : 0);
                st.setLong(13, l.isPrivate ? 1 : 0);
                st.setString(14, Utils.emptyForNull(l.sources_location));

                // The new id is stored on the Library itself, so the caller's object carries the
                // id of the inserted row.
                l.id = Utils.getUnique();
                st.setLong(15, l.id);

                st.setString(16, md5fp);

                // resolve library category:
                long categoryId = 1;
                // A library whose version differs from the initial one inherits the category of
                // the row at its master location followed by "/" and the initial version name.
                // Category 1 is used when that row is missing or its category is not positive, and
                // also for the initial version itself.
                if (l.version != null && !Library.initialVersionName.equals(l.version)) {

                    categoryId = findLibraryCategoryByLocation(Library.getVersionsLocation(l.sources_location) + "/" + Library.initialVersionName);
                    if (categoryId <= 0) {
                        categoryId = 1;
                    }
                }
                st.setLong(16, categoryId);
                st.setString(17, l.version);
                st.setLong(18, v.id);
                st.setString(19, masterSourcesLocation);
                st.setString(20, Utils.emptyForNull(l.url));
                st.setInt(21, (l.upgradeable ? 1 : 0));

                // The fingerprint fills revision, the same column the UPDATE path sets.
                st.setString(22, md5fp);

                results = st.executeUpdate();
                Log.info("Successful new script creation, current sources will be updated with new ID: " + l.id);
            }

            // check parameters:
            updateParameters(l);

            Log.finest("Done syncing " + l.sources_location);

        } finally {
            DBConnection.returnConnection(conn);
        }
    }

    /**
     * Syncs each in-memory parameter against the library's row and reports true when at least one
     * was newly inserted, which is signalled by the -2 result. A null parameter list does nothing
     * and gives false.
     */
    private boolean updateParameters(Library l) throws SQLException, IOException {
        Log.finest("Updating parameters.");

        boolean parametersChanged = false;
        if (l.parameters != null) {
            for (Parameter p : l.parameters) {

                if (-2L == updateOrCreateParameter(l.sources_location, p)) {
                    parametersChanged = true;
                }
            }
        }
        return parametersChanged;
    }

    private static long updateOrCreateParameter(String location, Parameter p) throws SQLException {
        // The library is looked up before a connection is borrowed, so the exception for a missing
        // library leaves no connection held.
        long libraryId = findLibraryIdByLocation(location);

        if (libraryId <= 0) {
            throw new SQLException("Fatal. There is no library with such a location in DB:" + location + ".\n Aborting.");
        }

        Connection conn = DBConnection.borrowConnection();

        try {
            // Parameters are matched by library id and token, so a parameter whose token changed
            // on disk is inserted as a new row instead of updating the old one.
            String sql = "UPDATE `qtag`.`param`"
                    + " SET"
                    + " `name`= ? ,"
                    + " `description`= ? ,"
                    + " `token`= ? ,"
                    + " `has_default_value`= ? ,"
                    + " `universalvar_id` = ?"
                    + " where scripttemplate_id = ? and `token` = ?";

            PreparedStatement st = conn.prepareStatement(sql);

            st.setString(1, p.name);
            st.setString(2, Utils.emptyForNull(p.description));
            st.setString(3, Utils.emptyForNull(p.token));
            st.setInt(4, (p.canHaveDefaultValue ? 1 : 0));

            // The universal variable is resolved to its id, and a universalvar row is created when
            // none has that js_name.
            long id = findAndCreateUVIfNecessary(p.uv, null, null);

            st.setLong(5, id);

            st.setLong(6, libraryId);
            st.setString(7, p.token);

            long results = st.executeUpdate();

            // A non-zero count means an existing parameter was updated, and that count is returned
            // as is.
            if (results != 0) {
                return results;
            }

            Log.finest("Updating had no results, new prameter!");
            // nothing was updated, so create it as new.
            sql = "INSERT INTO `qtag`.`param` (`id`, `name`, `description` ,`token`, "
                    + "`has_default_value`, `universalvar_id`, `scripttemplate_id`)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?)";
            st = conn.prepareStatement(sql);

            st.setString(2, p.name);
            st.setString(3, Utils.emptyForNull(p.description));
            st.setString(4, Utils.emptyForNull(p.token));
            st.setInt(5, (p.canHaveDefaultValue ? 1 : 0));

            id = findAndCreateUVIfNecessary(p.uv, null, null);

            st.setLong(6, id);


            st.setLong(7, libraryId);
            // A fresh id is assigned to the Parameter object as well as to the row, which is the
            // in-memory change that the -2 result signals.
            p.id = Utils.getUnique();
            st.setLong(1, p.id);


            st.executeUpdate();
            return -2; // basicaly it says that parameters were modified (in memory!)



        } finally {
            DBConnection.returnConnection(conn);
        }
    }

    /**
     * Looks up a universal variable by its trimmed js_name and returns the first match's id. When
     * none exists, it inserts a row with a new unique id and returns that id. A null name or
     * description is stored as "no name" or "no description"; both callers in this class pass null
     * for both.
     */
    private static long findAndCreateUVIfNecessary(String uv, String description, String name) throws SQLException {
        Connection conn = DBConnection.borrowConnection();

        Log.finest("Validating current UV value...");
        try {

            String sql = "SELECT * FROM `qtag`.`universalvar` where `js_name` = ? ";

            PreparedStatement st = conn.prepareStatement(sql);

            st.setString(1, uv.trim());

            ResultSet rs = st.executeQuery();

            if (rs.next()) {
                Log.finest("Found UV: " + uv.trim());
                return rs.getLong("id");
            }

            Log.finest("UV not found, registering new UV value... " + uv);
            // add new uv:

            long unique = Utils.getUnique();

            sql = "INSERT INTO `qtag`.`universalvar` (`id`, `name`, `js_name`, `description`) VALUES (?, ?, ?, ?) ";

            st = conn.prepareStatement(sql);

            st.setLong(1, unique);
            st.setString(2, (name == null ? "no name" : name));
            st.setString(3, uv.trim());
            st.setString(4, (description == null ? "no description" : description));

            st.executeUpdate();

            return unique;
        } finally {
            DBConnection.returnConnection(conn);
        }
    }

    /**
     * Loads every parameter row for one template id. has_default_value counts as true when greater
     * than zero, and only a positive universalvar_id is resolved to its js_name. Otherwise p.uv
     * keeps whatever value the Parameter was constructed with.
     */
    private static List<Parameter> getParametersForTag(long tagid) throws SQLException {

        List<Parameter> params = new ArrayList<Parameter>();
        Connection conn = DBConnection.borrowConnection();

        Log.finest("Getting parameters for tag with id: " + tagid);
        try {

            String sql = "select * from qtag.param where scripttemplate_id = ? ";

            PreparedStatement st = conn.prepareStatement(sql);

            st.setLong(1, tagid);
            ResultSet rs = st.executeQuery();

            while (rs.next()) {
                Parameter p = new Parameter();

                p.name = rs.getString("name");
                p.id = rs.getLong("id");
                p.token = rs.getString("token");
                p.description = rs.getString("description");

                int canHaveDefaultValue = rs.getInt("has_default_value");

                if (canHaveDefaultValue > 0) {
                    p.canHaveDefaultValue = true;

                }

                long id = rs.getLong("universalvar_id");

                if (id > 0) {
                    p.uv = getUniversalVariableById(id);
                }

                Log.finest(" -> parameter listed:" + p.name);

                params.add(p);
            }
        } finally {
            DBConnection.returnConnection(conn);
        }

        return params;

    }

    private static List<Parameter> getParametersForTag(String srcLoc) throws SQLException {

        List<Parameter> params = new ArrayList<Parameter>();
        Connection conn = DBConnection.borrowConnection();

        Log.finest("Getting parameters for tag with location: " + srcLoc);

        try {

            String sql = "select * from qtag.param where sources_location = ? ";

            PreparedStatement st = conn.prepareStatement(sql);

            st.setString(1, srcLoc);
            ResultSet rs = st.executeQuery();

            while (rs.next()) {
                Parameter p = new Parameter();

                p.name = rs.getString("name");
                p.id = rs.getLong("id");
                p.token = rs.getString("token");
                p.description = rs.getString("description");

                int canHaveDefaultValue = rs.getInt("has_default_value");

                if (canHaveDefaultValue > 0) {
                    p.canHaveDefaultValue = true;
                }

                long id = rs.getLong("universalvar_id");

                if (id > 0) {
                    p.uv = getUniversalVariableById(id);
                }

                Log.finest(" -> parameter listed:" + p.name);

                params.add(p);
            }
        } finally {
            DBConnection.returnConnection(conn);

        }

        return params;

    }

    /**
     * Returns the js_name for the id, or an empty string when no row has that id.
     */
    private static String getUniversalVariableById(long id) throws SQLException {
        String uv = "";
        Connection conn = DBConnection.borrowConnection();
        try {
            String sql = "select js_name from qtag.universalvar where id = ? ";

            PreparedStatement st = conn.prepareStatement(sql);

            st.setLong(1, id);
            ResultSet rs = st.executeQuery();

            if (rs.next()) {
                uv = rs.getString(1);
                Log.finest(" -> uv listed:" + uv);
            }
        } finally {
            DBConnection.returnConnection(conn);

        }
        return uv;
    }

    private List<Vendor> getVendors() throws SQLException {
        // Passing true bypasses the vendor filter, leaving filtering to the callers.
        return getVendors(true);
    }

    /**
     * With all set to true every vendor row is returned. Otherwise a row is kept only when
     * vendorsToUpdate is null or contains the normalized location or name.
     */
    private List<Vendor> getVendors(boolean all) throws SQLException {

        List<Vendor> vendors = new ArrayList<Vendor>();
        Connection conn = DBConnection.borrowConnection();
        try {
            Statement st = conn.createStatement();


            String sql = "select * from qtag.vendor";

            ResultSet rs = st.executeQuery(sql);

            while (rs.next()) {
                String name = rs.getString("name");

                Vendor v = new Vendor();
                v.name = name;

                boolean add = false;


                if (all || vendorsToUpdate == null || vendorsToUpdate.containsKey(
                        SourcesProcessor.preparePackageName(
                        v.location +"")) ||
                        vendorsToUpdate.containsKey(
                                SourcesProcessor.preparePackageName(v.name +""))) {
                    add = true;
                }
                if (add) {
                    // id, description and image URL are read only for kept rows. The vendor's
                    // location is not read from this table.
                    v.id = rs.getLong("id");
                    v.description = rs.getString("description");
                    v.imageUrl = rs.getString("image_url");
                    vendors.add(v);
                    Log.finest("Vendor found and added: " + v.name);
                }
            }
        } finally {
            DBConnection.returnConnection(conn);
        }
        return vendors;
    }

    /**
     * Builds Library objects from a vendor's scripttemplate rows and turns the stored html into
     * separate markup and script parts. ORDER BY id fixes the order the duplicate renaming in
     * updateFromDatabase sees, so the row with the lowest id keeps the plain name.
     */
    private List<Library> getLibrariesForVendor(Vendor v) throws SQLException {

        List<Library> libraries = new ArrayList<Library>();
        Connection conn = DBConnection.borrowConnection();
        try {
            String sql = "select * from qtag.scripttemplate where vendor_id = ? ORDER BY id";

            PreparedStatement st = conn.prepareStatement(sql);

            st.setLong(1, v.id);
            ResultSet rs = st.executeQuery();

            while (rs.next()) {
                Library l = new Library();

                l.name = Utils.emptyForNull(rs.getString("name"));
                l.id = rs.getLong("id");
                l.category_id = rs.getLong("category_id");
                l.url = Utils.emptyForNull(rs.getString("url"));

                String version = rs.getString("version");

                // Rows with version "backport" are skipped entirely and never reach disk.
                if ("backport".equals(version)) {
                    continue;
                }
                // libraries without a version get the initial one and are marked as new
                if (version == null || "".equals(version)) {
                    l.newlyCreated = true;
                    l.version = Library.initialVersionName;
                } else {
                    l.version = version;
                }

                l.pre = Utils.emptyForNull(rs.getString("pre"));

                boolean srcInAndReview = false;
                boolean anonymousScope = false;

                if (l.pre != null) {
                    // Tokens in pre and post are rewritten into calls of the form
                    // this.valueForToken(#).
                    l.pre = Utils.replaceTokenWithGetter(l.pre, "this.valueForToken(#)");
                }

                l.post = Utils.emptyForNull(rs.getString("post"));
                if (l.post != null) {
                    l.post = Utils.replaceTokenWithGetter(l.post, "this.valueForToken(#)");
                }

                // pre or post wrapped in an anonymous function scope
                if (l.pre.replaceAll("\\s+", "").startsWith("(function")
                        || l.post.replaceAll("\\s+", "").startsWith("(function")) {
                    anonymousScope = true;
                }

                l.html = Utils.emptyForNull(rs.getString("html"));

                try {
                    //convert html and script to our custom type.
                    List<String[]> chunks = Utils.filterScriptsFromHTML(l.html);
                    String html = "";
                    String scripts = "";

                    // This first pass stops at the first external script URL, marking that inline
                    // scripts must stay inside the html. It also means inline scripts after that
                    // point are not checked for an anonymous scope.
                    for (int i = 0; i < chunks.size(); i++) {
                        String[] part = chunks.get(i);
                        anonymousScope = anonymousScope || ("script".equals(part[1]) && part[0].replaceAll("\\s+", "").startsWith("(function"));
                        if ("script-url".equals(part[1])) {
                            srcInAndReview = true;
                            break;
                        }
                    }

                    // Second pass: html chunks are appended as they are and script URLs are
                    // rebuilt as script tags. Inline scripts go back into the html when an
                    // external URL was found, and otherwise they are concatenated into the script
                    // field.
                    for (int i = 0; i < chunks.size(); i++) {
                        String[] part = chunks.get(i);
                        if ("html".equals(part[1])) {
                            // Before each html chunk is appended, any marker already accumulated
                            // is removed.
                            html = html.replace("<!--@SRC@-->", "");
                            html += part[0];

                        } else if ("script-url".equals(part[1])) {
                            String tag = "<script type=\"text/javascript\" src=\"" + part[0] + "\"></script>";
                            html += tag;
                        } else if (srcInAndReview && part[0] != null && !part[0].trim().equals("")) {
                            html += "<script type=\"text/javascript\">" + part[0] + "</script>";
                        } else {
                            scripts += part[0];
                        }
                    }


                    // add <!--@SRC@-->
                    if ((srcInAndReview || anonymousScope) && !html.contains("<!--@SRC@-->")) {
                        // The marker is prepended once when the library has an external script or
                        // an anonymous scope.
                        html = "<!--@SRC@-->" + html;
                    }
                    if (scripts.length() > 0) {
                        // The last character of the joined inline script text is cut off, and
                        // empty text is left alone.
                        scripts = scripts.substring(0, scripts.length() - 1);
                    }
                    l.html = html;
                    l.script = Utils.replaceTokenWithGetter(scripts, "this.valueForToken(#)");

                } catch (Exception e) {
                    // If the conversion fails, the error is logged and l.html keeps the raw column
                    // value.
                    Log.error("Unexpected error!", e);
                }
                String script = rs.getString("script");

                if (script != null && !script.equals("")) {
                    // The separate script column is appended after any scripts extracted from the
                    // html.
                    l.script += script;
                }

                l.location_id = rs.getLong("location_id");
                l.position_id = rs.getLong("position_id");
                l.location_detail = Utils.emptyForNull(rs.getString("location_detail"));
                l.description = Utils.emptyForNull(rs.getString("description"));

                int async = rs.getInt("async");
                if (async > 0) {
                    l.async = true;
                }

                int upgradeable = rs.getInt("upgradeable");

                // upgradeable is true for any non-zero value, while async, uses_doc_write and
                // private need a value above zero.
                l.upgradeable = (upgradeable != 0);

                l.image_url = Utils.emptyForNull(rs.getString("image_url"));

                int uses_doc_write = rs.getInt("uses_doc_write");
                if (uses_doc_write > 0) {
                    l.uses_doc_write = true;
                }

                l.vendor_id = rs.getLong("vendor_id");

                int priv = rs.getInt("private");
                if (priv > 0) {
                    l.isPrivate = true;
                }

                l.sources_location = rs.getString("sources_location");
                // Parameters come from a separate query that borrows another pooled connection
                // while this method's connection is still held.
                l.parameters = getParametersForTag(l.id);

                Log.finest(l.name + " -> library found for vendor:" + v.name);

                libraries.add(l);
            }
        } finally {
            DBConnection.returnConnection(conn);
        }
        return libraries;
    }

    /**
     * Inserts the vendor with a new unique id and returns that id. An SQL error is logged and
     * rethrown after the connection is returned.
     */
    private long createVendorInDB(Vendor v) throws SQLException {
        Connection conn = DBConnection.borrowConnection();
        try {
            String sql = "INSERT INTO `qtag`.`vendor` (`id`, `name`, `description`, `image_url`)\n"
                    + " VALUES \n"
                    + "(?, ?, ?, ?);";

            PreparedStatement st = conn.prepareStatement(sql);

            long id = Utils.getUnique();
            st.setLong(1, id);
            st.setString(2, v.name);
            st.setString(3, v.description);
            st.setString(4, v.imageUrl);

            st.executeUpdate();

            return id;

        } catch (SQLException ex) {
            Log.error("Error while adding new vendor! :", ex);
            throw ex;
        } finally {
            DBConnection.returnConnection(conn);
        }
    }

    /**
     * Updates name, description and image by vendor id and returns the number of affected rows.
     * Placeholders are bound by position, so the order of the set calls does not matter.
     */
    private long updateVendorInDB(Vendor v) throws SQLException {
        Connection conn = DBConnection.borrowConnection();
        try {
            String sql = "UPDATE `qtag`.`vendor` "
                    + " SET"
                    + " `name`=?,"
                    + " `description`=?,"
                    + " `image_url`=? "
                    + " WHERE `id`=?";

            PreparedStatement st = conn.prepareStatement(sql);

            st.setLong(4, v.id);
            st.setString(1, v.name);
            st.setString(2, v.description);
            st.setString(3, v.imageUrl);

            return st.executeUpdate();

        } catch (SQLException ex) {
            Log.error("Error while adding new vendor! :", ex);
            throw ex;
        } finally {
            DBConnection.returnConnection(conn);
        }
    }
}
