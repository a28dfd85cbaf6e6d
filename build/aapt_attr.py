"""Moves each inline <aapt:attr name="android:X"> of a drawable into a drawable file of its own
and sets android:X="@drawable/<file>__<n>" (or @animator/) on the parent, which is what aapt2 does and aapt 1 can't."""
import os
import sys
import xml.dom.minidom as minidom

ANDROID = "http://schemas.android.com/apk/res/android"
path = sys.argv[1]
folder, base = os.path.split(path)
stem = os.path.splitext(base)[0]
doc = minidom.parse(path)
count = 0


def extract(node):
    global count
    for child in list(node.childNodes):
        if child.nodeType != child.ELEMENT_NODE:
            continue
        if child.tagName == "aapt:attr":
            inner = [c for c in child.childNodes if c.nodeType == c.ELEMENT_NODE][0]
            extract(inner)
            name = "%s__%d" % (stem, count)
            count += 1
            inner.setAttribute("xmlns:android", ANDROID)
            kind = "animator" if inner.tagName in ("objectAnimator", "set", "animator") else "drawable"
            target = os.path.join(os.path.dirname(folder), kind)
            os.makedirs(target, exist_ok=True)
            with open(os.path.join(target, name + ".xml"), "w") as out:
                out.write('<?xml version="1.0" encoding="utf-8"?>\n' + inner.toxml())
            node.setAttribute(child.getAttribute("name"), "@%s/%s" % (kind, name))
            node.removeChild(child)
        else:
            extract(child)


extract(doc.documentElement)
doc.documentElement.removeAttribute("xmlns:aapt")
with open(path, "w") as out:
    out.write(doc.toxml())
