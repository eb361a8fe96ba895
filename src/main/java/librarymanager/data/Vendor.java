/*
 * Holds a vendor's identity, description, location and libraries list, which starts null.
 */
package librarymanager.data;

import java.util.List;

public class Vendor {
	public long id = -1;
	public String name = null;
	public String description = "";
	public List<Library> libraries = null;
	public String location = null;
	public String imageUrl = "";
}
