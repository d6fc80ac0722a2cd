/*
 * Stand-in for the Xposed API's XModuleResources (the hooking framework provides it on a device):
 * the resources of an APK file, loaded from its path.
 */
package android.content.res;

public class XModuleResources extends Resources {

    private XModuleResources(AssetManager assets, Resources base) {
        super(assets, base.getDisplayMetrics(), base.getConfiguration());
    }

    public static XModuleResources createInstance(String path, XResources origRes) {
        AssetManager assets = new AssetManager();
        if (assets.addAssetPath(path) == 0) {
            throw new IllegalArgumentException("cannot load resources from " + path);
        }
        return new XModuleResources(assets, origRes != null ? origRes : Resources.getSystem());
    }
}
