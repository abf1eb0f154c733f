#!/usr/bin/env python3
"""Points an AAR's classes.jar from the old Android support library at AndroidX, as Gradle's Jetifier does
for a published AAR built against android.support (seen: refresh-layout-kernel 2.1.0). Rewrites the class
names in each class file's constant pool; everything after the pool is copied as it is.
Usage: jetify.py classes.jar (rewritten in place when it names android/support)."""
import struct, sys, zipfile

MAP = [  # most specific first
    (b"android/support/v4/view/ViewPager", b"androidx/viewpager/widget/ViewPager"),
    (b"android/support/v4/widget/NestedScrollView", b"androidx/core/widget/NestedScrollView"),
    (b"android/support/v7/widget/RecyclerView", b"androidx/recyclerview/widget/RecyclerView"),
    (b"android/support/design/widget/CoordinatorLayout", b"androidx/coordinatorlayout/widget/CoordinatorLayout"),
    (b"android/support/design/widget/AppBarLayout", b"com/google/android/material/appbar/AppBarLayout"),
    (b"android/support/annotation/", b"androidx/annotation/"),
    (b"android/support/v4/view/", b"androidx/core/view/"),
    (b"android/support/v4/content/", b"androidx/core/content/"),
]
SIZES = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4, 18: 4, 19: 2, 20: 2}


def rewrite(data):
    out = bytearray(data[:10])
    count = struct.unpack(">H", data[8:10])[0]
    pos, i = 10, 1
    while i < count:
        tag = data[pos]
        if tag == 1:
            length = struct.unpack(">H", data[pos + 1:pos + 3])[0]
            text = data[pos + 3:pos + 3 + length]
            for old, new in MAP:
                text = text.replace(old, new)
            out += bytes([1]) + struct.pack(">H", len(text)) + text
            pos += 3 + length
        else:
            size = SIZES[tag]
            out += data[pos:pos + 1 + size]
            pos += 1 + size
            if tag in (5, 6):
                i += 1
        i += 1
    return bytes(out + data[pos:])


def main(jar):
    with zipfile.ZipFile(jar) as z:
        entries = [(info, z.read(info)) for info in z.infolist()]
    if not any(info.filename.endswith(".class") and b"android/support/" in data for info, data in entries):
        return
    with zipfile.ZipFile(jar, "w", zipfile.ZIP_DEFLATED) as z:
        for info, data in entries:
            if info.filename.endswith(".class") and b"android/support/" in data:
                data = rewrite(data)
            z.writestr(info, data)


if __name__ == "__main__":
    main(sys.argv[1])
