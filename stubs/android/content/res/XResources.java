/* Stand-in for the Xposed API's XResources (the hooking framework provides it on a device); a type only. */
package android.content.res;

public class XResources extends Resources {

    private XResources() {
        super(null, null, null);
    }
}
