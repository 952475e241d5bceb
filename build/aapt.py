#!/usr/bin/env python3
"""Packages src/main/res with Debian's aapt so that every resource keeps the id that
src/main/java/com/selmetec/MemoryTestPro/R.java gives it, and tells Robolectric where the package is.

1. A first aapt pass lists the names that res/ defines.
2. A public.xml (under target/, never committed) pins each of those names that R.java holds,
   and gives the others ids past R.java's.
3. A second pass packages res/ with that overlay into target/aapt/resources.ap_.
4. target/test-classes/com/android/tools/test_config.properties names the package and manifest."""
import os, re, subprocess, sys
from xml.sax.saxutils import quoteattr

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
framework = sys.argv[1] if len(sys.argv) > 1 else "/usr/share/android-framework-res/framework-res.apk"
res = os.path.join(base, "src/main/res")
manifest = os.path.join(base, "AndroidManifest.xml")
out = os.path.join(base, "target/aapt")
r_java = os.path.join(base, "src/main/java/com/selmetec/MemoryTestPro/R.java")

def r_ids(path):
    """type -> {name: id} for the plain int fields of an R.java."""
    ids, kind = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r"\s*public static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", line)
        if m and kind != "styleable":
            ids.setdefault(kind, {})[m.group(1)] = m.group(2)
    return ids

def aapt(*args):
    subprocess.run(["aapt", "package", "-f", "-M", manifest, "-I", framework, *args], check=True)

os.makedirs(os.path.join(out, "gen1"), exist_ok=True)
aapt("-S", res, "-J", os.path.join(out, "gen1"))
defined = r_ids(os.path.join(out, "gen1/R.java"))
wanted = r_ids(r_java)

# Style names take dots where R.java has underscores.
styles = {}
for root, _, files in os.walk(os.path.join(res, "values")):
    for f in files:
        for name in re.findall(r'<style\s+name="([^"]+)"', open(os.path.join(root, f), encoding="utf-8").read()):
            styles[name.replace(".", "_")] = name

lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
for kind, names in sorted(defined.items()):
    pinned = wanted.get(kind, {})
    # A name that R.java lacks gets a fresh id past R.java's last one of its type.
    fresh = max([int(v, 16) for v in pinned.values()], default=0)
    for field in sorted(names):
        if field in pinned:
            value = pinned[field]
        elif fresh:
            fresh += 1
            value = "0x%08x" % fresh
        else:
            continue
        name = styles.get(field, field) if kind == "style" else field
        if kind == "id":
            lines.append('  <item type="id" name=%s/>' % quoteattr(name))
        lines.append('  <public type="%s" name=%s id="%s"/>' % (kind, quoteattr(name), value))
lines.append("</resources>")
os.makedirs(os.path.join(out, "public/values"), exist_ok=True)
with open(os.path.join(out, "public/values/public.xml"), "w", encoding="utf-8") as f:
    f.write("\n".join(lines) + "\n")

apk = os.path.join(out, "resources.ap_")
os.makedirs(os.path.join(out, "gen2"), exist_ok=True)
aapt("--auto-add-overlay", "-S", os.path.join(out, "public"), "-S", res, "-F", apk, "-J", os.path.join(out, "gen2"))

config = os.path.join(base, "target/test-classes/com/android/tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
    f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.selmetec.MemoryTestPro\n"
            % (apk, manifest))
