#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: every resource defined under src/main/res that the committed
R.java names, pinned to R.java's id so the linked resources keep the numbers the code was built with.
Run it after adding resources."""
import os
import re

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(BASE, "src", "main", "res")
R_JAVA = os.path.join(BASE, "src", "main", "java", "io", "github", "albenix", "instaeclipse2", "R.java")
FILE_TYPES = {"drawable", "layout", "mipmap", "xml", "font", "menu", "anim", "raw", "color"}
VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "bool": "bool", "integer": "integer",
              "plurals": "plurals", "string-array": "array", "integer-array": "array", "array": "array",
              "style": "style"}


def r_ids():
    ids, kind = {}, None
    for line in open(R_JAVA, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r"\s*public static int (\w+) = (\d+);", line)
        if m and kind != "styleable":
            ids[(kind, m.group(1))] = int(m.group(2))
    return ids


def defined():
    out = set()
    for folder in os.listdir(RES):
        kind = folder.split("-")[0]
        for f in os.listdir(os.path.join(RES, folder)):
            path = os.path.join(RES, folder, f)
            name = f.split(".")[0]
            if kind in FILE_TYPES:
                out.add((kind, name))
            if not f.endswith(".xml"):
                continue
            text = open(path, encoding="utf-8").read()
            out.update(("id", i) for i in re.findall(r"@\+id/(\w+)", text))
            if kind != "values" or f == "public.xml":
                continue
            for tag, name in re.findall(r"<([\w-]+)\s+[^>]*?name=\"([\w.]+)\"", text):
                if tag in VALUE_TAGS:
                    out.add((VALUE_TAGS[tag], name.replace(".", "_")))
                elif tag == "attr" and ":" not in name:
                    out.add(("attr", name))
            for typ, name in re.findall(r"<item\s+type=\"(\w+)\"\s+name=\"(\w+)\"", text):
                out.add((typ, name))
            for name, typ in re.findall(r"<item\s+name=\"(\w+)\"\s+type=\"(\w+)\"", text):
                out.add((typ, name))
    return out


def main():
    ids = r_ids()
    names = {}
    for folder in os.listdir(RES):
        if folder.startswith("values"):
            for f in os.listdir(os.path.join(RES, folder)):
                for name in re.findall(r"<style\s+name=\"([\w.]+)\"", open(os.path.join(RES, folder, f)).read()):
                    names[name.replace(".", "_")] = name
    rows, ids_rows = [], []
    for kind, name in sorted(defined()):
        if kind == "id" and (kind, name) in ids:
            # Old aapt only pins ids declared as values, not the @+id of a layout.
            ids_rows.append('    <item type="id" name="%s"/>' % name)
        if (kind, name) in ids:
            shown = names.get(name, name) if kind == "style" else name
            rows.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, shown, ids[(kind, name)]))
    with open(os.path.join(RES, "values", "public.xml"), "w", encoding="utf-8") as fh:
        fh.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- Written by tools/pin_resources.py: "
                 "ids of the committed R.java. -->\n<resources>\n" + "\n".join(ids_rows + rows) + "\n</resources>\n")


if __name__ == "__main__":
    main()
