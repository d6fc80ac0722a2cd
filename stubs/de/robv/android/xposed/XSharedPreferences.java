/*
 * Stand-in for the Xposed API's XSharedPreferences (the hooking framework provides the real class
 * on a device). It reads another package's preferences file, read-only, from that package's data
 * folder: shared_prefs/<name>.xml in the format SharedPreferences writes.
 */
package de.robv.android.xposed;

import android.app.AndroidAppHelper;
import android.app.Application;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

public final class XSharedPreferences {

    private final String packageName;
    private final String prefFileName;
    private Map<String, Object> map = Collections.emptyMap();

    public XSharedPreferences(String packageName, String prefFileName) {
        this.packageName = packageName;
        this.prefFileName = prefFileName;
        reload();
    }

    /** Re-reads the file; a missing or unreadable file reads as empty. */
    public synchronized void reload() {
        Map<String, Object> read = new HashMap<>();
        try {
            File file = file();
            if (file.isFile()) {
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(file).getDocumentElement();
                NodeList children = root.getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    Node node = children.item(i);
                    if (node instanceof Element) put(read, (Element) node);
                }
            }
        } catch (Exception ignored) {
            read.clear();
        }
        map = read;
    }

    public synchronized Map<String, ?> getAll() {
        return new HashMap<>(map);
    }

    private File file() throws Exception {
        File dataDir = new File("/data/data", packageName);
        Application app = AndroidAppHelper.currentApplication();
        if (app != null) {
            dataDir = app.createPackageContext(packageName, 0).getDataDir();
        }
        return new File(new File(dataDir, "shared_prefs"), prefFileName + ".xml");
    }

    private static void put(Map<String, Object> out, Element e) {
        String name = e.getAttribute("name");
        String value = e.getAttribute("value");
        switch (e.getTagName()) {
            case "string": out.put(name, e.getTextContent()); break;
            case "boolean": out.put(name, Boolean.parseBoolean(value)); break;
            case "int": out.put(name, Integer.parseInt(value)); break;
            case "long": out.put(name, Long.parseLong(value)); break;
            case "float": out.put(name, Float.parseFloat(value)); break;
            case "set":
                Set<String> set = new HashSet<>();
                NodeList items = e.getElementsByTagName("string");
                for (int i = 0; i < items.getLength(); i++) set.add(items.item(i).getTextContent());
                out.put(name, set);
                break;
            // Any other tag, such as the null entry that Android's XML map reader turns into a
            // null value, is dropped in this stub, so a key saved as null is absent from getAll.
            default:
                break;
        }
    }
}
