#!/usr/bin/env python3
"""Android steps of the Maven build (run by exec-maven-plugin in generate-sources).

1. Unpacks the AARs Maven copied to target/aars (and the test-only ones to target/test-aars): their
   classes go to target/classes (target/test-classes for test-only ones), so they sit on the compile
   and test class paths.
2. Copies each AAR's res/ with the rewrites Debian's old aapt needs.
3. Links src/main/res with them through aapt into target/resources.apk and writes the R classes of the
   AAR packages to target/generated-sources/aapt (the app's own R.java is the committed one).
4. Writes com/android/tools/test_config.properties so Robolectric finds the linked resources.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "io.github.albenix.instaeclipse2"
MAX_API = 29  # framework-res.apk is API 29
R_JAVA = os.path.join(BASE, "src", "main", "java", *APP_PACKAGE.split("."), "R.java")


def unpack(aar, dest_classes):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(TARGET, "aar", name)
    stamp = os.path.join(out, ".unpacked")
    if not os.path.exists(stamp):
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for root, _, files in os.walk(out):
            for f in files:
                if f.endswith(".jar") and f != "lint.jar" and "META-INF" not in root:
                    with zipfile.ZipFile(os.path.join(root, f)) as jar:
                        for entry in jar.namelist():
                            if entry.endswith(".class") and not entry.startswith("META-INF/"):
                                jar.extract(entry, dest_classes)
        open(stamp, "w").close()
    return out


def api_level(folder):
    m = re.search(r"-v(\d+)$", folder)
    return int(m.group(1)) if m else 0


def rewrite_values(text, macros):
    text = re.sub(r"<macro\b[^>]*>.*?</macro>", "", text, flags=re.S)
    text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*>\s*</id>", r'<item type="id" name="\1"/>', text)

    text = re.sub(r"<attr\b[^>]*name=\"android:[^\"]+\"[^>]*>",
                  lambda m: re.sub(r"\s+format=\"[^\"]*\"", "", m.group(0)), text)
    text = re.sub(r"<dimen\s+name=\"([^\"]+)\">([^<]*%)</dimen>",
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = text.replace('<attr name="android:lStar"/>', '<attr format="float" name="android_lStar"/>')
    return text


def collect_macros(res):
    macros = {}
    for root, _, files in os.walk(res):
        for f in files:
            if f.endswith(".xml"):
                with open(os.path.join(root, f), encoding="utf-8") as fh:
                    for name, value in re.findall(r"<macro\s+name=\"([^\"]+)\"\s*>(.*?)</macro>", fh.read(), re.S):
                        macros[name] = value.strip()
    return macros


def copy_res(aar_dir, name):
    src = os.path.join(aar_dir, "res")
    if not os.path.isdir(src) or not os.listdir(src):
        return None
    dst = os.path.join(TARGET, "aar-res", name)
    shutil.rmtree(dst, ignore_errors=True)
    macros = collect_macros(src)
    for folder in os.listdir(src):
        if api_level(folder) > MAX_API:
            continue
        os.makedirs(os.path.join(dst, folder))
        for f in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, f)
            out = os.path.join(dst, folder, f)
            if not f.endswith(".xml"):
                shutil.copy(path, out)
                continue
            with open(path, encoding="utf-8") as fh:
                text = fh.read()
            for key, value in macros.items():
                text = text.replace("@macro/" + key, value)
            if folder.startswith("values"):
                text = rewrite_values(text, macros)
            if folder.startswith("layout"):
                text = text.replace('"@id/', '"@+id/')
            with open(out, "w", encoding="utf-8") as fh:
                fh.write(text)
    return dst


def r_types():
    """Type id and highest entry of each resource type in the committed R.java."""
    types, kind = {}, None
    for line in open(R_JAVA, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.match(r"\s*public static int \w+ = (\d+);", line)
        if m and kind != "styleable":
            rid = int(m.group(1))
            t, e = (rid >> 16) & 0xff, rid & 0xffff
            types[kind] = (t, max(e, types.get(kind, (t, -1))[1]))
    return types


def pin_types(res_dirs):
    """Old aapt aborts unless attr is type 1, but R.java has attr at 0x04. It leaves an empty slot
    alone, so every type gets a pinned id here: R.java's types keep theirs (one entry past R.java's
    last), the types only the AARs hold take the ids R.java leaves free, and type 1 stays empty."""
    samples = {}
    for res in res_dirs:
        for folder in sorted(os.listdir(res)):
            kind = folder.split("-")[0]
            for f in sorted(os.listdir(os.path.join(res, folder))):
                if kind != "values":
                    samples.setdefault(kind, f.split(".")[0])
                    continue
                text = open(os.path.join(res, folder, f), encoding="utf-8").read()
                for tag, name in re.findall(r"<([\w-]+)\s+name=\"([\w.]+)\"", text):
                    if tag in ("attr", "bool", "color", "dimen", "integer", "plurals", "string", "style") \
                            and ":" not in name:
                        samples.setdefault(tag, name)
                for name in re.findall(r"<item type=\"id\" name=\"(\w+)\"", text):
                    samples.setdefault("id", name)
    known = r_types()
    used = {t for t, _ in known.values()} | {1}
    free = iter(t for t in range(2, 0x40) if t not in used)
    rows = []
    for kind, name in sorted(samples.items()):
        t, last = known.get(kind, (None, -1))
        if t is None or t == 1:
            last = -1
            t = next(free)
        rows.append('<public type="%s" name="%s" id="0x7f%02x%04x"/>' % (kind, name, t, last + 1))
    out = os.path.join(TARGET, "aar-res", "_types", "values")
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "public.xml"), "w") as fh:
        fh.write("<resources>\n" + "\n".join(rows) + "\n</resources>\n")
    return os.path.dirname(out)


def manifest_package(aar_dir):
    with open(os.path.join(aar_dir, "AndroidManifest.xml"), encoding="utf-8") as fh:
        return re.search(r"package=\"([^\"]+)\"", fh.read()).group(1)


def main():
    classes = os.path.join(TARGET, "classes")
    test_classes = os.path.join(TARGET, "test-classes")
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)
    compile_aars = sorted(os.listdir(os.path.join(TARGET, "aars")))
    test_dir = os.path.join(TARGET, "test-aars")
    test_aars = sorted(a for a in os.listdir(test_dir) if a not in compile_aars) if os.path.isdir(test_dir) else []
    res_dirs, packages = [], []
    for aar in compile_aars:
        out = unpack(os.path.join(TARGET, "aars", aar), classes)
        res = copy_res(out, aar[:-4])
        if res:
            res_dirs.append(res)
            packages.append(manifest_package(out))
    for aar in test_aars:
        unpack(os.path.join(test_dir, aar), test_classes)

    gen = os.path.join(TARGET, "generated-sources", "aapt")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(TARGET, "resources.apk")
    manifest = os.path.join(BASE, "src", "main", "AndroidManifest.xml")
    cmd = ["aapt", "package", "-f", "-m", "-M", manifest, "-S", os.path.join(BASE, "src", "main", "res")]
    for res in res_dirs + [pin_types(res_dirs)]:
        cmd += ["-S", res]
    assets = os.path.join(BASE, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["--auto-add-overlay", "--extra-packages", ":".join(sorted(set(packages))),
            "-I", FRAMEWORK, "-J", gen, "-F", apk]
    subprocess.run(cmd, check=True)
    os.remove(os.path.join(gen, *APP_PACKAGE.split("."), "R.java"))

    props_dir = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(props_dir, exist_ok=True)
    with open(os.path.join(props_dir, "test_config.properties"), "w") as fh:
        fh.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                 % (manifest, apk, APP_PACKAGE))


if __name__ == "__main__":
    sys.exit(main())
