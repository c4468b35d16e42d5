#!/usr/bin/env python3
"""Writes src/main/resources/a0 (208 bytes) from gen/a0.txt.

A line "@offset name" starts a table at that offset; every other line holds numbers that are
written as bytes in order (a row "text target layout"), anything after them is a comment.
"""
import os
import sys

here = os.path.dirname(os.path.abspath(__file__))
data = bytearray(208)
used = [False] * 208
pos = None
with open(os.path.join(here, "a0.txt"), encoding="ascii") as f:
    for n, line in enumerate(f, 1):
        if not line.strip() or line.startswith("#"):
            continue
        if line.startswith("@"):
            pos = int(line[1:].split()[0])
            continue
        for word in line.split():
            try:
                value = int(word, 0)
            except ValueError:
                break
            if used[pos]:
                sys.exit("a0.txt:%d: byte %d written twice" % (n, pos))
            data[pos] = value & 255
            used[pos] = True
            pos += 1
if not all(used):
    sys.exit("a0.txt: bytes %s not written" % [i for i in range(208) if not used[i]])
with open(os.path.join(here, "..", "src", "main", "resources", "a0"), "wb") as f:
    f.write(data)
