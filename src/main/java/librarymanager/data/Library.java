/*
 * Holds one library's record as public fields, plus static helpers that read a slash- or
 * backslash-separated location path. The first two segments give the versions location, and any
 * further segments, joined with dots, give a version name. getFullStringForMD5 joins the content
 * fields and each parameter's fields into one string.
 */
package librarymanager.data;

import java.io.File;
import java.util.List;

public class Library {
	public static String initialVersionName = "v1";

    public long id = -1;
    public String name = "";
    public long category_id=-1;
    public String url = "";
    public String pre = "";
    public String post = "";
    public String html = "";
    public long location_id = -1;
	public long position_id = -1;
	public String location_detail = "";
    public String description = "";
    public boolean async = false;
    public String image_url = "";
    public boolean uses_doc_write = false;
	public long vendor_id = -1;
	public boolean isPrivate = false;
	public String sources_location = "";
    
	public List<Parameter> parameters;
    public String script;
	public String version = null;

    public boolean newlyCreated = false;
	public boolean upgradeable = true;
	
	public static String getVersionsLocation(String loc) {
		// Needs at least two segments. A leading separator yields an empty first segment, so
		// "/a/b" gives just the separator followed by "a".
		String[] chunks = loc.split("[\\\\/]+");
		return chunks[0] + File.separator + chunks[1];
	}
	
	/**
	 * Takes a path to something and transforms it into a classpath-formatted string. If there are slashes
	 * at the start or end, they are removed
	 */
	public static String parsePathToClasspath(String path) {
		// Each run of separators becomes one dot, so "/a\\b/" gives ".a.b." and then "a.b".
		String cp = path.replaceAll("[\\\\/]+", ".");
		if(cp.startsWith(".")) {
			cp = cp.substring(1);
		}
		if(cp.endsWith(".")) {
			cp = cp.substring(0, cp.length()-1);
		}
		
		return cp;
	}
	
	public static String versionNameForLocation(String loc) {
		String[] chunks = loc.split("[\\\\/]+");
		if(chunks.length <= 2) {
			return "";
		}
		String buf = "";
		// Segments from the third on are joined, so "libs/foo/v1/x" gives "v1.x".
		for(int i = 2; i < chunks.length; i++) {
			buf += chunks[i];
			if(i < chunks.length-1) {
				buf += ".";
			}
		}
		return buf;
	}
	
	public String getFullStringForMD5 () {
		StringBuilder buf = new StringBuilder();
		
		// Values are appended in this fixed order with no separators, so reordering them changes
		// the result; a null script appends "null".
		buf.append(async); 
		buf.append(description); 
		buf.append(html); 
		buf.append(image_url); 
		buf.append(location_detail); 
		buf.append(location_id); 
		buf.append(name); 
		buf.append(position_id); 
		buf.append(post); 
		buf.append(pre); 
		buf.append(script); 
		buf.append(url); 
		buf.append(uses_doc_write);
		
		if(parameters != null)
			for(Parameter p : parameters) {
				buf.append(p.canHaveDefaultValue);
				buf.append(p.description);
				buf.append(p.name);
				buf.append(p.token);
				buf.append(p.uv);
			}
		return buf.toString();
	}
}
