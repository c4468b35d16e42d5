#!/usr/bin/env python3
"""Writes src/main/resources/r0 (16852 bytes) and src/main/resources/s0 from gen/r0.txt.

The byte layout is the one ThiefMIDlet and Thief.loadAssets read (notes/resources.md section 1).
mapOffsets (8 ints) come from gen/mapoffsets.txt when it holds 8 numbers, else they are zeros.
Run from anywhere: python3 gen/r0.py
"""
import os
import struct
import sys
import zlib

here = os.path.dirname(os.path.abspath(__file__))
SIZE = 16852
MAP_OFFSETS = [0] * 8  # used when gen/mapoffsets.txt is missing

data = bytearray(SIZE)
used = [False] * SIZE


def put(pos, b, room=None):
    if room is not None and len(b) > room:
        sys.exit("%d bytes at %d do not fit in %d" % (len(b), pos, room))
    for i in range(pos, pos + len(b)):
        if used[i]:
            sys.exit("byte %d written twice" % i)
        used[i] = True
    data[pos:pos + len(b)] = b


def chunk(kind, body):
    return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))


def png(width, height, cell, colours, pad_to=None):
    """An 8-bit indexed PNG: cell-wide columns filled with the colours in turn."""
    palette = ["none"] if "none" in colours else []
    palette += [c for c in dict.fromkeys(colours) if c != "none"]
    row = bytes(palette.index(colours[(x // cell) % len(colours)]) for x in range(width))
    raw = (b"\0" + row) * height
    out = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0))
    out += chunk(b"PLTE", b"".join(bytes.fromhex("000000" if c == "none" else c) for c in palette))
    if palette[0] == "none":
        out += chunk(b"tRNS", b"\0")
    out += chunk(b"IDAT", zlib.compress(raw, 9))
    if pad_to is not None and pad_to - len(out) - 12 >= 14:
        # A comment chunk makes the PNG exactly as long as the region its reader takes.
        out += chunk(b"tEXt", b"Comment\0" + b" " * (pad_to - len(out) - 12 - 20))
    return out + chunk(b"IEND", b"")


def raw_idat(width, height, cell, border, total):
    """Complete IDAT chunk of exactly total bytes: 4-bit pixels, colour 1 inside each cell's border."""
    rows = b""
    for y in range(height):
        px = [1 if border <= x % cell < cell - border and border <= y < height - border else 0
              for x in range(width)] + [0]
        rows += b"\0" + bytes(px[i] << 4 | px[i + 1] for i in range(0, width, 2))
    # Deflate the first k bytes, then store the rest; k is searched so the stream fits exactly.
    for k in range(len(rows) + 1):
        c = zlib.compressobj(9)
        stream = c.compress(rows[:k]) + c.flush(zlib.Z_SYNC_FLUSH)
        rest = rows[k:]
        stream += b"\1" + struct.pack("<HH", len(rest), len(rest) ^ 0xFFFF) + rest
        stream += struct.pack(">I", zlib.adler32(rows))
        if len(stream) + 12 == total:
            return chunk(b"IDAT", stream)
    sys.exit("no IDAT of %d bytes" % total)


def tone(note):
    """Smart Messaging ringing tone: one pattern of a tempo and one 1/16 note."""
    bits = "0" + "01" + "0000"                  # basic song (first bit in the byte before), no title
    bits += "00000001" + "000" + "00" + "0000"  # 1 pattern: header, pattern id, no loop
    bits += "00000010"                          # 2 instructions
    bits += "100" + "10111"                     # tempo
    bits += "001" + format(note, "04b") + "100" + "00"  # note, 1/16, no specifier
    bits = bits[1:]
    bits += "0" * (-len(bits) % 8)
    return b"\x02\x4a\x3a" + int(bits, 2).to_bytes(len(bits) // 8, "big") + b"\0"


def byte_arrays(arrays):
    out = bytes([len(arrays)])
    for a in arrays:
        out += bytes([len(a)]) + bytes(a)
    return out


# ---- read the input ----
keymap, sounds, pngs, pixels, palettes = None, {}, {}, {}, {}
chunks, frames, loot, icons, hitbox, sizes, pmap = {}, {0: {}, 1: {}}, [], [], [], [], []
last = None
with open(os.path.join(here, "r0.txt"), encoding="ascii") as f:
    for n, line in enumerate(f, 1):
        w = line.split("#")[0].split()
        if not w:
            continue
        num = lambda s: int(s, 0)
        if w[0] == "keymap":
            keymap = [num(v) for v in w[1:]]
        elif w[0] == "sound":
            sounds[num(w[1])] = tone(num(w[2]))
        elif w[0] == "png":
            pngs[w[1]] = (num(w[2]), num(w[3]), num(w[4]), w[5:])
        elif w[0] == "pixels":
            pixels[w[1]] = (num(w[2]), num(w[3]))
        elif w[0] == "palette":
            palettes.setdefault(w[1], []).append(b"".join(bytes.fromhex(c) for c in w[2:]))
        elif w[0] == "chunk":
            last = chunks[tuple(num(v) for v in w[1].split(","))] = [num(w[2]), num(w[3]), []]
        elif w[0] == "entry":
            last[2].append([num(v) for v in w[1:5]])
        elif w[0] == "frames":
            frames[num(w[1])][num(w[2])] = [[num(v) for v in w[3].split(",")],
                                            [num(v) for v in w[4].split(",")]]
        elif w[0] == "loot":
            loot += [num(v) for v in w[1:]]
        elif w[0] == "actionicons":
            icons = [num(v) for v in w[1:]]
        elif w[0] == "hitbox":
            hitbox = [num(v) for v in w[1:]]
        elif w[0] == "recordsizes":
            sizes = [num(v) for v in w[1:]]
        elif w[0] == "palettemap":
            pmap = [num(v) for v in w[1:]]
        else:
            sys.exit("r0.txt:%d: unknown line" % n)

mapfile = os.path.join(here, "mapoffsets.txt")
if os.path.exists(mapfile):
    with open(mapfile, encoding="ascii") as f:
        found = [int(v, 0) for line in f for v in line.split("#")[0].split()]
    if len(found) == 8:
        MAP_OFFSETS = found

# ---- fixed regions ----
for name, pos, room in (("splash1", 0, 308), ("splash2", 308, 808), ("scrollbar", 1563, 236)):
    w, h, cell, colours = pngs.pop(name)
    put(pos, png(w, h, cell, colours, room), room)
w, h, cell, colours = pngs.pop("title")
with open(os.path.join(here, "..", "src", "main", "resources", "s0"), "wb") as f:
    f.write(png(w, h, cell, colours))

put(11647, raw_idat(72, 12, pixels["items"][0], pixels["items"][1], 242))
put(12414, raw_idat(19, 10, pixels["light"][0], pixels["light"][1], 96))

# ---- sounds in the gap at 1116, sound table at 15237 ----
table, pos = [], 1116
for i in range(10):
    if i in sounds:
        put(pos, sounds[i], 1563 - pos)
        table += [pos, len(sounds[i])]
        pos += len(sounds[i])
    else:
        table += [0, 0]
put(15237, struct.pack(">20i", *table))

# ---- images and sprite chunks from 1799 on ----
pos = 1799
image_offsets = [-1, 0] * 50
for slot, (w, h, cell, colours) in sorted(pngs.items(), key=lambda s: int(s[0])):
    b = png(w, h, cell, colours)
    put(pos, b, 11647 - pos)
    image_offsets[2 * int(slot):2 * int(slot) + 2] = [pos, len(b)]
    pos += len(b)
frame_offsets = [-1] * 13
for slots, (bw, bh, entries) in sorted(chunks.items()):
    b = struct.pack(">HBB", len(entries), bw, bh)
    b += b"".join(struct.pack(">4b", *e) for e in entries) + b"\0"
    for x, y, fw, fh in entries:
        assert fw * fh <= 784 and x + fw <= bw and y + fh <= bh
        b += struct.pack(">I", (fw * fh + 7) // 8) + b"\xff" * ((fw * fh + 7) // 8)
    put(pos, b, 11647 - pos)
    for slot in slots:
        frame_offsets[slot] = pos
    pos += len(b)
free_from = pos

# ---- tables 15317..16852 ----
put(15317, bytes(keymap), 11)
entries = {slot: len(c[2]) for slots, c in chunks.items() for slot in slots}
for t, at, room, states in ((0, 15328, 277, 32), (1, 15605, 191, 19)):
    lists = []
    for s in range(states):
        lower, upper = frames[t][s]
        assert all(0 < v <= entries[2 * t + 1] for v in lower)
        assert all(0 < v <= entries[2 * t] for v in upper)
        assert t == 0 or max(lower) <= 71
        lists += [lower, upper]
    put(at, byte_arrays(lists), room)
put(15796, byte_arrays(palettes["items"]), 133)
put(15929, struct.pack(">36b", *loot))
put(15965, byte_arrays(palettes["light"]), 94)
put(16059, struct.pack(">13i", *icons))
put(16203, bytes((hitbox + hitbox[-2:] * 71)[:142]))
put(16345, bytes(sizes), 11)
put(16356, bytes(pmap), 12)
put(16368, struct.pack(">13i", *frame_offsets))
put(16420, struct.pack(">100i", *image_offsets))
put(16820, struct.pack(">8i", *MAP_OFFSETS))

with open(os.path.join(here, "..", "src", "main", "resources", "r0"), "wb") as f:
    f.write(data)
print("r0: images and chunks end at %d" % free_from)
