// Stand-in for the billing library's purchase details (shrunk name c.a.a.a.a.i); callers read nothing.
package c.a.a.a.a;

public class i {
}
