/*
 * Plain data holder whose id starts at -1 and whose strings start empty.
 */
package librarymanager.data;

public class Parameter {
    public long id = -1;
    public boolean canHaveDefaultValue = false;
    public String name = "";
    public String description = "";
    public String token = "";
    public String uv = "";
}
