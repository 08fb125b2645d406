// Stand-in for the HTTP library's response header (a name and a value), which no registry serves
// under this name.
package a.a.a.a;

public class e_2 {
    public final String name;
    public final String value;

    public e_2(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
