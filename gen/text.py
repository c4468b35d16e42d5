#!/usr/bin/env python3
"""Writes src/main/resources/text from gen/text.txt and, if present, gen/text-levels.txt.

Input lines are "index text" (blank lines and lines starting with # are skipped).
Output, as ThiefMIDlet.loadStrings reads it: int total length of all strings, int count
(highest index + 1), then count strings as writeUTF; a missing index is an empty string.
"""
import os
import struct
import sys

here = os.path.dirname(os.path.abspath(__file__))
strings = {}
for name in ("text.txt", "text-levels.txt"):
    path = os.path.join(here, name)
    if not os.path.exists(path):
        continue
    with open(path, encoding="ascii") as f:
        for n, line in enumerate(f, 1):
            line = line.rstrip("\n")
            if not line.strip() or line.startswith("#"):
                continue
            index, _, text = line.partition(" ")
            index = int(index)
            if index in strings:
                sys.exit("%s:%d: index %d given twice" % (name, n, index))
            strings[index] = text

count = max(strings) + 1
texts = [strings.get(i, "").encode("ascii") for i in range(count)]
out = struct.pack(">ii", sum(len(t) for t in texts), count)
for t in texts:
    out += struct.pack(">H", len(t)) + t
with open(os.path.join(here, "..", "src", "main", "resources", "text"), "wb") as f:
    f.write(out)
