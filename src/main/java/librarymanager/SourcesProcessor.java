/*
 * Maps a vendors directory on disk to Vendor and Library objects and back. Each vendor is a
 * subdirectory holding vendor.json, and each library is a directory holding a Tag.js whose marked
 * chunks (DATA, SCRIPT, PRE, POST) are read through FSUtils. The DATA chunk is wrapped in braces
 * and parsed as JSON to fill the Library and its Parameter list. Writing goes the other way:
 * renderConfigForLibrary and jsString build the DATA text, saveLibrary copies the template
 * directory for a new library and rewrites the chunks and name tokens in Tag.js, and
 * writeVendorJson emits vendor.json. The static readers take the vendors path as an argument,
 * while the instance methods resolve paths against the vendorsDir given to the constructor.
 */
package librarymanager;

import com.fasterxml.jackson.databind.JsonNode;
import com.qubitdigital.FSUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import librarymanager.data.Library;
import librarymanager.data.Parameter;
import librarymanager.data.Vendor;
import librarymanager.utils.JsBeautifier;
import librarymanager.utils.Json;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Processing of libraries source code and metadata. Reads Tag.js and
 * vendor.json files into objects, and writes them back.
 *
 */
public class SourcesProcessor {

    /**
     * Hook applied to library HTML before it is quoted into the DATA block; it returns its input
     * unchanged, so a null stays null and jsString then writes it as null.
     */
    private static String processHTML(String html) {

        return html;
    }

    /**
     * Root that all instance methods resolve vendor and library paths against; each vendor is a
     * direct subdirectory named by its location.
     */
    private File vendorsDir = null;
    /**
     * Directory copied wholesale into a library directory the first time saveLibrary writes to it,
     * supplying the Tag.js whose chunks are then replaced.
     */
    private File templateDir = null;

    /**
     * Stores both directories as given; nothing is checked until a method uses them.
     */
    public SourcesProcessor(File vendorsDir, File templateDir) {
        this.vendorsDir = vendorsDir;
        this.templateDir = templateDir;
    }

    /**
     * Creates the vendor directory if missing and writes its vendor.json.
     *
     * @param v
     * @return
     * @throws IOException
     */
    public Vendor createVendorDirectory(Vendor v) throws IOException {
        // A vendor with no location gets one derived from its name, e.g. "My Vendor" becomes
        // myvendor, and that location is kept on the returned object.
        if (v.location == null) {
            v.location = preparePackageName(v.name);
        }
        String name = v.location;
        Log.finest("Creating vendor directory and creating json config : " + name);
        File f = new File(vendorsDir.getAbsolutePath() + File.separatorChar + name);
        // mkdir creates only the last path level, so vendorsDir must already exist; an existing
        // directory is reused and its vendor.json is rewritten below.
        if (!f.exists()) {
            f.mkdir();
        }
        writeVendorJson(f, v);
        return v;
    }

    /**
     * Any failure, including a missing key where get returns null and the call throws, yields an
     * empty string instead of propagating.
     */
    private static String textFromNode(String name, JsonNode node) {
        try {
            return emptyStringIfNullString(node.get(name).asText());
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Besides null, the literal strings null, undefined, true and false all become empty, which
     * also means a boolean JSON value read through textFromNode comes back as "".
     */
    private static String emptyStringIfNullString(String s) {
        if (s == null
                || s.equals("null")
                || s.equals("false")
                || s.equals("undefined")
                || s.equals("true")) {
            return "";
        }
        return s;
    }

    /**
     * Read sources folders on filesystem, and for each vendor we try to read
     * vendor.json file, with vendor description.
     *
     * @param vendorsDirectory Location of vendors on filesystem.
     * @return
     */
    public static List<Vendor> readVendorsFromLocation(File vendorsDirectory, Map<String, Boolean> vendorsToUpdate) {
        // Reads only vendor.json for each vendor; libraries are not loaded.
        return readVendorsFromLocation(vendorsDirectory, vendorsToUpdate, false, false);
    }

    /**
     * Version where we also read the libs. This is slower!
     *
     * @param vendorsDirectory
     * @return
     */
    public static List<Vendor> readVendorsFromLocation(File vendorsDirectory,
            Map<String, Boolean> vendorsToUpdate,
            boolean withLibs,
            boolean noVersions) {
        ArrayList<Vendor> vendors = new ArrayList<Vendor>();
        // list() names files as well as directories; entries without vendor.json drop out because
        // readVendorFromJson then returns null.
        String[] vendorsStrings = vendorsDirectory.list();

        int counter = 0;
        // The filter map is keyed by normalised names: a directory My-Vendor is kept only if the
        // map contains myvendor, and a null map keeps every entry.
        for (String vname : vendorsStrings) {
            //get the id and other data from vendor.json
            if (vendorsToUpdate == null || vendorsToUpdate.containsKey(preparePackageName(vname + ""))) {
                try {
                    // A vendor.json that fails to parse or lacks a key read with get throws here;
                    // the entry is logged and skipped so one bad vendor does not stop the scan.
                    Vendor v = readVendorFromJson(vname, vendorsDirectory.getAbsolutePath());
                    if (v != null) {
                        vendors.add(v);
                        counter++;
                    }
                } catch (Exception e) {
                    //may not be a folder or something...
                    Log.error("Error, directory may not be a vendor location.", e);
                }
            }
        }
        // Libraries are loaded in a second pass over the vendors already accepted; a failure
        // leaves that vendor's libraries field as it was and moves on to the next.
        if (withLibs) {
            for (Vendor vendor : vendors) {
                try {
                    vendor.libraries = readLibrariesFromDisk(vendor, vendorsDirectory.getAbsolutePath(), noVersions);
                } catch (Exception ex) {
                    Log.error("Error processing libraries:" + ex.getMessage());
                }
            }
        }

        // counter is incremented exactly when a vendor is added, so it equals vendors.size().
        Log.info("Vendors found (total): " + counter);
        return vendors;
    }

    /**
     * Loads every tag of the vendor, resolving the vendor directory against the vendorsDir
     * argument rather than any instance field.
     */
    public static List<Library> readLibrariesFromDisk(Vendor v, String vendorsDir, boolean noVersions) throws IOException, Exception {
        List<Library> libs = new ArrayList<Library>();
        Log.finest("Returning libs for vendor: " + v.name);
        // listFiles returns null when the vendor path is not a readable directory, which yields an
        // empty list rather than an error.
        File[] tags = new File(vendorsDir + File.separatorChar + v.location).listFiles();
        if (tags != null) {
            for (File tag : tags) {
                // Each subdirectory of the vendor is a tag; plain files such as vendor.json are
                // ignored.
                if (tag.isDirectory()) {
                    libs.addAll(getLibrariesFromDirectory(vendorsDir, tag.getName(), v.location, noVersions));
                }
            }
        }
        return libs;
    }

    /**
     * Collects one Library per directory under vendorsDir/vendorLocation/tagVersionsLocation that
     * holds a Tag.js; with noVersions only the tag directory itself is tried, otherwise every
     * nested directory is a candidate version.
     */
    public static List<Library> getLibrariesFromDirectory(String vendorsDir, String tagVersionsLocation,
            String vendorLocation,
            boolean noVersions) throws Exception {
        List<Library> libs = new ArrayList<Library>();

        File tagVersions = new File(vendorsDir + File.separator + vendorLocation, tagVersionsLocation);
        if (tagVersions.isDirectory()) {
            //read directories for versions

            Collection<File> dirs = null;
            if (!noVersions) {
                // With directory filters on both arguments this returns the starting directory
                // plus all subdirectories at any depth, so a tag laid out as 1/2/3 yields
                // candidates tag, tag/1, tag/1/2 and tag/1/2/3.
                dirs = FileUtils.listFilesAndDirs(tagVersions, FileFilterUtils.directoryFileFilter(), FileFilterUtils.directoryFileFilter());
            } else {
                dirs = new ArrayList<File>();
                dirs.add(tagVersions);
            }
            for (File dir : dirs) {
                // Removes the tag directory's canonical path to get the version path relative to
                // it, e.g. /v/vend/tag/1/2 minus /v/vend/tag gives /1/2, then 1/2 once the leading
                // separator is cut; the tag directory itself gives the empty string.
                String versionPath = dir.getCanonicalPath().replace(tagVersions.getCanonicalPath(), "");
                if (versionPath.startsWith(File.separator)) {
                    versionPath = versionPath.substring(File.separator.length());
                }

                // Directories without Tag.js return null and are skipped, so only directories that
                // actually hold a tag produce a library.
                Library l = getLibraryFromDirectory(vendorsDir, vendorLocation, versionPath, tagVersionsLocation);
                if (l != null) {
                    libs.add(l);
                    Log.finest("Added: " + l.sources_location + "/Tag.js, Version:" + l.version);
                }
            }

        }
        return libs;
    }

    public static Library getLibraryFromDirectory(String vendorsDir, String vendorLocation,
            String libraryPathName, String versionsLocationPath) throws Exception {
        // The path is vendorsDir/vendorLocation/versionsLocationPath/libraryPathName;
        // getLibrariesFromDirectory passes the tag name as versionsLocationPath and the version
        // path as libraryPathName.
        File vendor = new File(vendorsDir, vendorLocation);
        File tagLibraryLocation = new File(vendor, versionsLocationPath);
        File tagDir = new File(tagLibraryLocation, libraryPathName);
        File tagFile = new File(tagDir, "Tag.js");
        // A directory without Tag.js is not a library and gives null, which the caller relies on
        // to skip intermediate version directories.
        if (tagFile.exists()) {
            Library l = new Library();
            //It is easier to read these blocks from the tag.js, which is
            //updated with tag value, template values...
            String data = FSUtils.readChunkOfFile(tagFile, "/*~DATA*/");

            JsonNode node = null;
            try {
                // The DATA chunk holds the object's members without enclosing braces, as
                // renderConfigForLibrary writes it, so braces are added before parsing; a parse
                // failure is rethrown and aborts the whole tag listing in
                // getLibrariesFromDirectory.
                node = Json.parse("{" + data + "}");
            } catch (Exception e) {
                Log.error("Library seems to have broken data!!!:", e);
                throw new Exception(e);
            }

            // Each scalar is read in its own try, so a missing key, where get returns null and the
            // call throws, leaves only that field at the Library default instead of failing the
            // read.
            try {
                l.async = node.get("async").asBoolean();
            } catch (Exception e) {
            }

            try {
                l.upgradeable = node.get("upgradeable").asBoolean();
            } catch (Exception e) {
            }
            try {
                l.id = node.get("id").asLong();
            } catch (Exception e) {
            }
            // Text fields go through textFromNode, so a missing key or a value such as null or
            // true becomes an empty string.
            l.name = textFromNode("name", node);
            l.url = textFromNode("url", node);
            l.html = textFromNode("html", node);
            l.location_detail = textFromNode("locationDetail", node);
            l.description = textFromNode("description", node);
            l.image_url = textFromNode("imageUrl", node);

            //calculate the location
            String sourcesLocation = vendorLocation + File.separator;

            // sources_location is relative to the vendors directory as vendorLocation/tag/version,
            // e.g. vend/mytag/1/2; for the tag directory itself the empty version leaves a
            // trailing separator, vend/mytag/.
            if (versionsLocationPath != null && !"".equals(versionsLocationPath)) {
                sourcesLocation += versionsLocationPath + File.separator;
            }
            sourcesLocation += libraryPathName;
            l.sources_location = sourcesLocation;
            l.version = Library.versionNameForLocation(l.sources_location);

            try {
                l.uses_doc_write = node.get("usesDocWrite").asBoolean();
            } catch (Exception e) {
            }
            try {
                l.isPrivate = node.get("isPrivate").asBoolean();
            } catch (Exception e) {
            }
            //for each parameter, we create...
            List<Parameter> parameters = new ArrayList<Parameter>();

            // The DATA chunk must contain a parameters key: when it is absent get returns null and
            // iterator() throws out of this method. An empty array yields an empty list.
            JsonNode params = node.get("parameters");
            for (Iterator<JsonNode> it = params.iterator(); it.hasNext();) {
                JsonNode param = it.next();
                Parameter p = new Parameter();
                try {
                    p.id = param.get("id").asLong();
                } catch (Exception e) {
                }
                try {
                    p.canHaveDefaultValue = param.get("canHaveDefaultValue").asBoolean();
                } catch (Exception e) {
                }
                p.description = textFromNode("description", param);
                p.name = textFromNode("name", param);
                p.token = textFromNode("token", param);
                p.uv = textFromNode("uv", param);
                parameters.add(p);
            }
            l.parameters = parameters;

            // The script, pre and post chunks are taken as raw text with no parsing, matching what
            // saveLibrary writes back.
            l.script = FSUtils.readChunkOfFile(tagFile, "/*~SCRIPT*/");

            l.pre = FSUtils.readChunkOfFile(tagFile, "/*~PRE*/");

            l.post = FSUtils.readChunkOfFile(tagFile, "/*~POST*/");

            return l;
        }
        return null;
    }

    /**
     * Reads each library of the vendor and passes it to exec.
     *
     * @param v
     * @param exec
     * @throws IOException
     * @throws Exception
     */
    public void forEachLibrary(Vendor v, Exec exec) throws IOException, Exception {
        Log.finest("Returning libs for vendor: " + v.name);
        // Unlike readLibrariesFromDisk, only the direct subdirectories of the vendor are read,
        // with no version directories below them, and each Library is handed to exec as soon as it
        // is built instead of being collected.
        File[] tags = new File(vendorsDir.getAbsolutePath() + File.separatorChar + v.location).listFiles();
        if (tags != null) {
            for (File tag : tags) {
                if (tag.isDirectory()) {
                    Library l = new Library();

                    //We assume all is ok.
                    File tagFile = new File(tag, "Tag.js");
                    // Every subdirectory is treated as a library, so each one is expected to
                    // contain Tag.js.
                    String data = FSUtils.readChunkOfFile(tagFile, "/*~DATA*/");
                    Log.fine(tag.getName() + "/Tag.js -> DATA: " + data);
                    JsonNode node = null;
                    try {
                        node = Json.parse("{" + data + "}");
                    } catch (Exception e) {
                        Log.error("Library seems to have broken data!!!:", e);
                        // A broken DATA chunk stops the loop entirely; libraries already passed to
                        // exec stay processed.
                        throw new Exception(e);
                    }

                    try {
                        l.async = node.get("async").asBoolean();
                    } catch (Exception e) {
                    }
                    try {
                        l.upgradeable = node.get("upgradeable").asBoolean();
                    } catch (Exception e) {
                    }
                    try {
                        l.id = node.get("id").asLong();
                    } catch (Exception e) {
                    }
                    l.name = textFromNode("name", node);
                    l.url = textFromNode("url", node);
                    l.html = textFromNode("html", node);
                    l.location_detail = textFromNode("locationDetail", node);
                    l.description = textFromNode("description", node);
                    l.image_url = textFromNode("imageUrl", node);
                    try {
                        l.uses_doc_write = node.get("usesDocWrite").asBoolean();
                    } catch (Exception e) {
                    }
                    try {
                        l.isPrivate = node.get("isPrivate").asBoolean();
                    } catch (Exception e) {
                    }
                    // The location is vendor/tag with no version part, matching the flat layout
                    // this method reads.
                    l.sources_location = v.location + File.separator + tag.getName();
                    l.version = Library.versionNameForLocation(l.sources_location);

                    //for each parameter, we create...
                    List<Parameter> parameters = new ArrayList<Parameter>();

                    JsonNode params = node.get("parameters");
                    for (Iterator<JsonNode> it = params.iterator(); it.hasNext();) {
                        JsonNode param = it.next();
                        Parameter p = new Parameter();
                        try {
                            p.id = param.get("id").asLong();
                        } catch (Exception e) {
                        }
                        try {
                            p.canHaveDefaultValue = param.get("canHaveDefaultValue").asBoolean();
                        } catch (Exception e) {
                        }
                        p.description = textFromNode("description", param);
                        p.name = textFromNode("name", param);
                        p.token = textFromNode("token", param);
                        p.uv = textFromNode("uv", param);
                        parameters.add(p);
                    }
                    l.parameters = parameters;

                    String script = FSUtils.readChunkOfFile(tagFile, "/*~SCRIPT*/");
                    Log.finest(tag.getName() + "/Tag.js -> SCRIPT: " + script);
                    l.script = script;

                    String pre = FSUtils.readChunkOfFile(tagFile, "/*~PRE*/");
                    Log.finest(tag.getName() + "/Tag.js -> PRE: " + pre);
                    l.pre = pre;

                    String post = FSUtils.readChunkOfFile(tagFile, "/*~POST*/");
                    Log.finest(tag.getName() + "/Tag.js -> POST: " + post);
                    l.post = post;

                    // exec receives libraries in directory listing order, which listFiles does not
                    // guarantee to be sorted.
                    exec.execute(l);

                }
                // Logged for every entry, files included, after any library built from it has been
                // executed.
                Log.finest(tag.getName() + "/Tag.js");
            }
        }

    }

    public static Vendor readVendorFromJson(String vname, String vendorsDirectory) throws IOException {
        // Returns null when vendor.json is absent, which marks the directory as not a vendor for
        // the scanning caller.
        File dest = new File(vendorsDirectory + File.separatorChar + vname + File.separator + "vendor.json");
        //vendor.json exists in the vendor directory.
        if (dest.exists()) {
            Vendor v = new Vendor();
            JsonNode node = Json.parse(dest);
            // get returns null for a missing id or name key, making these calls throw. description
            // and imageUrl use textValue, which gives null for a JSON null as written by
            // writeVendorJson, while asText on a null name gives the string null.
            v.id = node.get("id").asLong();
            v.name = node.get("name").asText();
            v.description = node.get("description").textValue();
            v.imageUrl = node.get("imageUrl").textValue();
            // The location is the directory name as found on disk, not a value from the file.
            v.location = vname;
            return v;
        }
        return null;
    }

    public Vendor readVendorFromJson(String vname) throws IOException {
        // Instance variant resolving vname against vendorsDir; unlike the static one it does not
        // return null for a missing vendor.json, the file is passed straight to Json.parse.
        File dest = new File(vendorsDir.getAbsolutePath() + File.separatorChar + vname + File.separator + "vendor.json");
        Vendor v = new Vendor();
        JsonNode node = Json.parse(dest);
        v.id = node.get("id").asLong();
        v.name = node.get("name").asText();
        v.description = node.get("description").textValue();
        v.imageUrl = node.get("imageUrl").textValue();
        v.location = vname;
        return v;
    }

    /**
     * Saves the library, overwriting the Tag.js of an existing library
     * directory.
     *
     * @param lib
     * @param vendorLocation
     * @param format
     * @return
     * @throws IOException
     */
    public Library saveLibrary(Library lib, String vendorLocation, boolean format) throws IOException {
        // Always overwrites the Tag.js of an existing library directory.
        return saveLibrary(lib, vendorLocation, true, format);
    }

    public Library saveLibrary(Library lib, String vendorLocation, boolean override, boolean format) throws IOException {
        Log.info("Library " + lib.name + " ...");
        // A library without a location is treated as new: its location is built from the vendor,
        // the normalised library name and the version turned into directories, and newlyCreated is
        // set.
        if (lib.sources_location == null || lib.sources_location.equals("")) {

            //assume versions on the first location.
            String versionLocation = lib.version;
            if (lib.version != null && !"".equals(lib.version)) {
                //convert the version i.e. 1.2.3 to dir structure.
                versionLocation = versionLocation.replaceAll("\\.+", ".");
                //repeated dots collapsed above, for 1..2.3 weirdness.
                String parts[] = versionLocation.split("\\.");
                // Worked example: version 1..2.3 collapses to 1.2.3, splits into 1, 2 and 3, and
                // joins with the platform separator as 1/2/3, which then gets a leading separator,
                // /1/2/3.
                versionLocation = StringUtils.join(parts, File.separatorChar);

                if (!versionLocation.startsWith(File.separator)) {
                    versionLocation = File.separatorChar + versionLocation;
                }
            } else {
                // A null or empty version places the library directly in the name directory,
                // leaving the location ending in a separator.
                versionLocation = File.separator;
            }

            // E.g. vendor vend, name "My Tag" and version 1.2.3 give vend/mytag/1/2/3, relative to
            // vendorsDir.
            lib.sources_location = vendorLocation + File.separator + preparePackageNameForTag(lib.name) + versionLocation;
            lib.newlyCreated = true;
        }

        File dest = new File(vendorsDir.getAbsolutePath() + File.separatorChar + lib.sources_location);
        Log.fine("Saving library with location " + dest.getAbsolutePath());
        // A missing directory is created by copying the whole template into it, so the Tag.js
        // edited below comes from the template; the false argument leaves file dates unpreserved.
        if (!dest.exists()) {
            Log.fine("directory empty... copying template into library.");
            FileUtils.copyDirectory(templateDir, dest, false);
        } else if (!override) {
            return lib;
        }

        // Rendered as members without braces, matching how the readers wrap DATA in braces before
        // parsing.
        String dataString = renderConfigForLibrary(lib);

        try {
            File tag = new File(dest.getAbsolutePath() + File.separator + "Tag.js");

            Log.finest("Applying changes for for tag library.");

            // VERSION_NAME becomes the dot-prefixed version, e.g. .1.2.3, or nothing when there is
            // no version.
            String versionName = "";
            if (lib.version != null && !lib.version.equals("")) {
                versionName = "." + lib.version;
            }
            // Each marked chunk is replaced with new content: DATA from the rendered config, and
            // PRE, POST and SCRIPT from the library's raw text.
            FSUtils.replaceChunkWithString("/*~DATA*/", dataString, tag);
            FSUtils.replaceChunkWithString("/*~PRE*/", lib.pre, tag);
            FSUtils.replaceChunkWithString("/*~POST*/", lib.post, tag);
            FSUtils.replaceChunkWithString("/*~SCRIPT*/", lib.script, tag);

            // Token replacement follows the chunk writes, so it works on the file as those writes
            // left it. With vendor vend, name "My Tag" and version 1.2.3, PACKAGE_NAME becomes
            // vend.mytag.1.2.3.
            FSUtils.replaceStringInFile("VERSION_NAME", versionName, tag, false);
            FSUtils.replaceStringInFile("PACKAGE_NAME", vendorLocation + "." + preparePackageNameForTag(lib.name) + versionName, tag, false);

            // Beautifying runs last, over the whole finished file.
            if (format) {
                beautifyFile(tag);
            }
        } catch (Exception ex) {
            // Failures while editing Tag.js are logged, not thrown, so the caller still gets lib
            // back; the template copy above can still throw IOException.
            Logger.getLogger(SourcesProcessor.class.getName()).log(Level.SEVERE, null, ex);
        }
        return lib;
    }

    /**
     * Rewrites the file in place with the beautified text; these FileUtils overloads use the
     * platform default charset.
     */
    public static void beautifyFile(File file) throws IOException {
        String string = FileUtils.readFileToString(file);
        string = JsBeautifier.jsBeautify(string);
        FileUtils.writeStringToFile(file, string);
    }

    /**
     * Creates vendor.json file inside vendor directory.
     *
     * @param dir
     * @param v
     */
    public static void writeVendorJson(File dir, Vendor v) throws IOException {
        // id is written as a bare number and the strings through jsString, so a null name,
        // imageUrl or description becomes a JSON null.
        String json = "{\n"
                + "\"id\": " + v.id + ",\n"
                + "\"name\": " + jsString(v.name) + ",\n"
                + "\"imageUrl\": " + jsString(v.imageUrl) + ",\n"
                + "\"description\": " + jsString(v.description) + "\n"
                + "}";
        // An existing vendor.json is truncated and replaced.
        File file = new File(dir.getAbsolutePath() + File.separatorChar + "vendor.json");
        FileWriter fw = new FileWriter(file);
        BufferedWriter bw = new BufferedWriter(fw);
        bw.write(json);
        bw.close();
    }

    public static String escapeQuotes(final String input) {
        // Escapes double quotes only, e.g. a"b becomes a\"b; backslashes and newlines pass through
        // unchanged.
        return input.replaceAll("\"", "\\\\\"");
    }

    //sanitze a string. Returns "null" if string is null.
    public static String jsString(String input) {
        if (input == null) {
            // A null input gives the bare literal null rather than a quoted string, so the result
            // can be appended directly as a value.
            return "null";
        }

        // Backslashes are doubled first so the backslashes added for quotes, newlines and carriage
        // returns are not doubled again; e.g. the input a"b\ followed by a newline comes out as
        // "a\"b\\\n".
        return "\""
                + input.replaceAll("\\\\", "\\\\\\\\")
                .replaceAll("\"", "\\\\\"")
                .replaceAll("\\n", "\\\\n")
                .replaceAll("\\r", "\\\\r")
                + "\"";
    }

    public static String preparePackageName(String string) {
        // Lowercases and drops every character other than letters, digits and underscore, e.g. "My
        // Vendor-2" becomes myvendor2.
        String ret = string.toLowerCase().replaceAll("[^\\w_]", "");
        //dont allow start with digit
        if (!"".equals(ret) && Character.isDigit(ret.charAt(0))) {
            // A leading digit gets a d prefix, e.g. "3D Tags" becomes 3dtags and then d3dtags. An
            // input with no word characters gives an empty string.
            ret = "d" + ret;
        }

        return ret;
    }

    public static String preparePackageNameForTag(String string) {
        // Same normalisation as vendor names; saveLibrary uses it for both the directory name and
        // the PACKAGE_NAME segment.
        return preparePackageName(string);
    }

    public static String prepareClassName(String string) {

        // Non-word characters become spaces so they act as word breaks: "my-tag name" becomes "my
        // tag name", then My, Tag and Name, joined as MyTagName. Runs of separators give empty
        // parts, which capitalize leaves empty.
        string = string.replaceAll("[^\\w_]", " ");

        String parts[] = string.split(" ");

        for (int i = 0; i < parts.length; i++) {
            parts[i] = StringUtils.capitalize(parts[i]);
        }

        string = StringUtils.join(parts);
        return string.replaceAll(" ", "");
    }

    public static String renderConfigForLibrary(Library library) {
        // Produces the DATA chunk body: one key per line, indented two tabs, separated by a comma
        // and newline, with no enclosing braces because the readers add them before parsing.
        StringBuilder sb = new StringBuilder();

        String tab = "\t";
        String tabtab = "\t\t";
        String tabtabtab = "\t\t\t";
        String tabtabtabtab = "\t\t\t\t";
        String comma = ",\n";

        sb.append(tabtab);
        sb.append("name: ");
        sb.append(jsString(library.name));
        sb.append(comma);
        sb.append(tabtab);
        sb.append("async: ");
        // Booleans are appended bare, as true or false, which the readers parse with asBoolean.
        sb.append(library.async);
        sb.append(comma);
        sb.append(tabtab);
        sb.append("description: ");
        sb.append(jsString(library.description));
        sb.append(comma);
        sb.append(tabtab);
        sb.append("html: ");
        sb.append(jsString(processHTML(library.html)));
        sb.append(comma);
        // imageUrl is written only when it has non-blank text; otherwise the key is omitted and
        // textFromNode reads it back as empty.
        if (library.image_url != null && !"".equals(library.image_url.trim())) {
            sb.append(tabtab);
            sb.append("imageUrl: ");
            sb.append(jsString(library.image_url));
            sb.append(comma);
        }
        sb.append(tabtab);
        sb.append("locationDetail: ");
        sb.append(jsString(library.location_detail));
        sb.append(comma);
        sb.append(tabtab);
        sb.append("isPrivate: ");
        sb.append(library.isPrivate);
        sb.append(comma);
        sb.append(tabtab);
        sb.append("url: ");
        sb.append(jsString(library.url));
        sb.append(comma);
        sb.append(tabtab);
        sb.append("usesDocWrite: ");
        sb.append(library.uses_doc_write);
        sb.append(comma);
        sb.append(tabtab);
        sb.append("upgradeable: ");
        sb.append(library.upgradeable);
        sb.append(comma);
        sb.append(tabtab);
        sb.append("parameters: [\n");
        // A null parameter list still writes an empty array, so the parameters key the readers
        // need is present.
        if (library.parameters != null) {
            for (int i = 0; i < library.parameters.size(); i++) {

                Parameter p = library.parameters.get(i);
                sb.append(tabtab);
                sb.append("{\n");

                sb.append(tabtabtab);
                sb.append("name: ");
                sb.append(jsString(p.name));
                sb.append(comma);

                sb.append(tabtabtab);
                sb.append("description: ");
                sb.append(jsString(p.description));
                sb.append(comma);

                sb.append(tabtabtab);
                sb.append("token: ");
                sb.append(jsString(p.token));
                sb.append(comma);

                sb.append(tabtabtab);
                sb.append("canHaveDefaultValue: ");
                sb.append(p.canHaveDefaultValue);
                sb.append(comma);

                sb.append(tabtabtab);
                sb.append("uv: ");
                sb.append(jsString(p.uv));
                // uv is the last member, so it ends with a bare newline instead of a comma.
                sb.append("\n");

                sb.append(tabtab);
                sb.append("}");
                // The separator goes between objects only, so the last one has no trailing comma.
                if (i + 1 != library.parameters.size()) {
                    sb.append(comma);
                }
            }
        }
        // Closes the array at one tab of indent with no comma after it, since parameters is the
        // final key.
        sb.append("\n" + tab + "]");
        return sb.toString();
    }

}
