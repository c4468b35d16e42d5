#!/usr/bin/env python3
"""Writes the stage files /m0, /m1 and the tile sheet /t1 from gen/stages/1.txt .. 4.txt,
and gen/mapoffsets.txt (the mapOffsets of /r0, read by gen/r0.py).

Stages 1 and 2 go into /m0, stages 3 and 4 into /m1 (Thief.loadStage opens "/m" + (progress >> 2)
and skips mapOffsets[2e] bytes, e = progress >> 1, then reads a stage block:
  int L (script length + 4), script, [skip mapOffsets[2e+1] = 0],
  int 3*W*H, int n, n bytes RLE of the three tile planes, 32 bytes tile-image bits (all 0: every
  tile of /t1 is a plain colour), int W*H, int n, n bytes RLE of tileBytes.
RLE: byte 24 is followed by a count and a value; every other byte stands for itself.

Stage file format (lines; '#' starts a comment only at the start of a line):
  A record is a keyword followed by name=value fields. Numbers are decimal or 0x hex.
  A position "at=C,R" is the standing point of tile column C, row R (x = C*256+128,
  y = R*256+224); "xy=X,Y" gives the 8.8 values themselves.

  flags  state= name= briefing= debriefing= number= result_number= result_title= result_body=
         checkpoint= f3= f12= .. f17=       the 18 ints of flags[] (W and H come from the map;
                                            name, briefing, debriefing are text indices, -1 none)
  counters N N N N N N N N N                minimum counts of wheel slots 0..8
  objective flags= text=                    optionPairs (flags 1 shown, 2 done)
  checkpoint at= anim= cursor=              levels
  timer flags= period=                      ranges
  actor at= type= anim= cursor= flags= item= ai= timer= patrol= way1= way2= idle= rest=
        light= health= action= queued=      actors (18 ints; record 0 is the hero).
                                            way1/way2 = C,R[,left]; idle = min,max; health = hp,damage
  light flags= at= groups=a,b,c,d points=C,R;C,R;..  enemies (light sources); a point is a tile
  item type= at= flags=                     items
  chest at= item= key= flags= combo=        doors (item/key = item index, 255 none)
  passage at= at2= link= key= flags= combo= text= extra=   objects (link 255 = none)
  decoration flags= at= frame= limit= sprite= frames=b,b,..   counts (up to 12 frame bytes)
  map ... end                               rows of legend characters, all of equal width
  legend C back= front= attr= byte=         one map character: plane 0, plane 1, plane 2, tileBytes
  trigger flags= ... end                    a trigger record with its postfix tokens and actions:
     if bits  type= idx= expect= mask=      op 0: (rec[0] & mask) == expect
     if tile  type= idx= at=C,R             op 1: rec[1], rec[2] on tile C,R
     if field type= idx= field= cmp= value= op 2..6 (cmp: == > < >= <=)
     and | or                               operator token
     do bits   type= idx= set= clear=       action 0
     do move   type= idx= at=|xy=           action 1
     do fields type= idx= F=V F=V ...       action 2
     do scene  state= lead= xy= lines=T:RGB,T:RGB,...   action 3 (cut scene; lead -1 = fixed xy)
  type= takes a number or a name: flags decoration actor item chest light passage timer objective
  checkpoint stats.
"""
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
RES = os.path.join(HERE, "..", "src", "main", "resources")


# /t1: tile index -> (name, R, G, B). Every tile is a plain colour (type 1, at most 7 of them);
# all other indices up to 251 are empty. 251 marks the camera boundary.
TILES = {
    0: ("stone", 0x70, 0x68, 0x60),
    1: ("back wall", 0x28, 0x30, 0x40),
    2: ("stairs", 0xA0, 0x78, 0x40),
    3: ("lamp", 0xE0, 0xD0, 0x60),
    4: ("exit", 0x30, 0x90, 0x30),
    251: ("boundary", 0x40, 0x40, 0x40),
}
TILE_COUNT = 252

TYPES = {"flags": 0, "decoration": 1, "actor": 2, "item": 3, "chest": 4, "light": 5,
         "passage": 6, "timer": 7, "objective": 8, "checkpoint": 9, "stats": 10}
CMP = {"==": 2, ">": 3, "<": 4, ">=": 5, "<=": 6}


def num(s):
    return int(s, 0)


def pos(fields, key="at"):
    if key in fields:
        c, r = [num(v) for v in fields[key].split(",")]
        return c * 256 + 128, r * 256 + 224
    if key == "at" and "xy" in fields:
        return tuple(num(v) for v in fields["xy"].split(","))
    return 0, 0


def tile_of(s):
    c, r = [num(v) for v in s.split(",")]
    return c * 256, r * 256


def typ(s):
    return TYPES[s] if s in TYPES else num(s)


def i32(v):
    return struct.pack(">i", v if v < 0x80000000 else v - 0x100000000)


def u16(v):
    return struct.pack(">H", v & 0xFFFF)


def rle(data):
    out = bytearray()
    i = 0
    while i < len(data):
        n = 1
        while i + n < len(data) and data[i + n] == data[i] and n < 255:
            n += 1
        if n > 3 or data[i] == 24:
            out += bytes((24, n, data[i]))
        else:
            out += bytes(data[i:i + n])
        i += n
    return bytes(out)


def fields_of(words):
    f = {}
    for w in words:
        k, _, v = w.partition("=")
        f[k] = v
    return f


class Stage:
    def __init__(self, path):
        self.path = path
        self.flags = [0] * 18
        self.flags[5] = self.flags[6] = -1
        self.counters = [0] * 9
        self.tables = {k: [] for k in ("objective", "checkpoint", "timer", "actor", "light",
                                       "item", "chest", "passage", "decoration")}
        self.rows, self.legend, self.triggers = [], {}, []
        self.parse()

    def parse(self):
        lines = open(self.path, encoding="ascii").read().split("\n")
        n = 0
        while n < len(lines):
            line = lines[n]
            n += 1
            words = line.split()
            if not words or line.startswith("#"):
                continue
            key, rest = words[0], words[1:]
            if key == "map":
                while lines[n].strip() != "end":
                    self.rows.append(lines[n].rstrip())
                    n += 1
                n += 1
            elif key == "trigger":
                trig = {"flags": num(fields_of(rest).get("flags", "0")), "tokens": [], "actions": []}
                while lines[n].strip() != "end":
                    w = lines[n].split()
                    n += 1
                    if not w or w[0].startswith("#"):
                        continue
                    if w[0] in ("and", "or"):
                        trig["tokens"].append(bytes((0x80 | (w[0] == "or"),)))
                    elif w[0] == "if":
                        trig["tokens"].append(self.condition(w[1], fields_of(w[2:])))
                    elif w[0] == "do":
                        trig["actions"].append(self.action(w[1], fields_of(w[2:])))
                    else:
                        sys.exit("%s: unknown trigger line %s" % (self.path, w))
                n += 1
                self.triggers.append(trig)
            elif key == "legend":
                f = fields_of(rest[1:])
                self.legend[rest[0]] = [num(f.get(k, d)) for k, d in
                                        (("back", "255"), ("front", "255"), ("attr", "0"), ("byte", "0"))]
            elif key == "counters":
                self.counters = [num(v) for v in rest]
            elif key == "flags":
                f = fields_of(rest)
                names = {"state": 0, "f3": 3, "name": 4, "briefing": 5, "debriefing": 6, "number": 7,
                         "result_number": 8, "checkpoint": 10}
                for k, v in f.items():
                    if k in names:
                        self.flags[names[k]] = num(v)
                    elif k in ("result_title", "result_body"):
                        sh = 16 if k == "result_title" else 0
                        self.flags[9] = (self.flags[9] & ~(0xFFFF << sh)) | (num(v) << sh)
                    elif k.startswith("f"):
                        self.flags[int(k[1:])] = num(v)
            elif key in self.tables:
                self.tables[key].append(fields_of(rest))
            else:
                sys.exit("%s: unknown record %s" % (self.path, key))

    def condition(self, kind, f):
        head = bytes((0, typ(f["type"]), num(f.get("idx", "0"))))
        if kind == "bits":
            return head + i32(num(f["expect"])) + i32(num(f["mask"]))
        if kind == "tile":
            x, y = tile_of(f["at"])
            return bytes((1,)) + head[1:] + u16(x) + u16(y)
        return bytes((CMP[f["cmp"]],)) + head[1:] + bytes((num(f["field"]),)) + i32(num(f["value"]))

    def action(self, kind, f):
        if kind == "scene":
            lines = [l.split(":") for l in f["lines"].split(",")] if f.get("lines") else []
            x, y = [num(v) for v in f.get("xy", "0,0").split(",")]
            out = bytes((3, len(lines))) + i32(num(f["state"])) + struct.pack(">h", num(f.get("lead", "-1")))
            out += u16(x) + u16(y)
            for t, rgb in lines:
                out += i32(num(t)) + i32(num(rgb))
            return out
        head = bytes((0, typ(f.pop("type")), num(f.pop("idx", "0"))))
        if kind == "bits":
            return head + i32(num(f["set"])) + i32(num(f["clear"]))
        if kind == "move":
            x, y = pos(f)
            return bytes((1,)) + head[1:] + u16(x) + u16(y)
        out = bytes((2,)) + head[1:] + bytes((len(f),))
        for k, v in f.items():
            out += bytes((num(k),)) + i32(num(v))
        return out

    def script(self):
        W, H = len(self.rows[0]), len(self.rows)
        self.flags[1], self.flags[2] = W, H
        t = self.tables
        out = b"".join(i32(v) for v in self.flags)
        out += bytes(self.counters)
        out += bytes((len(t["objective"]),))
        for f in t["objective"]:
            out += i32(num(f.get("flags", "1"))) + u16(num(f["text"]))
        out += bytes((len(t["checkpoint"]),))
        for f in t["checkpoint"]:
            x, y = pos(f)
            out += u16(x) + u16(y) + u16(num(f.get("anim", "0"))) + bytes((num(f.get("cursor", "0")),))
        out += bytes((len(t["timer"]),))
        for f in t["timer"]:
            out += i32(num(f.get("flags", "0"))) + i32(num(f["period"]))
        out += bytes((len(t["actor"]),))
        for f in t["actor"]:
            a = [0] * 18
            a[1], a[2] = pos(f)
            for k, i in (("flags", 0), ("type", 3), ("anim", 4), ("cursor", 5), ("item", 6), ("ai", 7),
                         ("timer", 8), ("patrol", 9), ("rest", 13), ("light", 14), ("action", 16),
                         ("queued", 17)):
                if k in f:
                    a[i] = num(f[k])
            for k, i in (("way1", 10), ("way2", 11)):
                if k in f:
                    w = f[k].split(",")
                    a[i] = (num(w[0]) << 8) | num(w[1]) | ((len(w) > 2 and w[2] == "left") << 31)
            if "idle" in f:
                lo, hi = [num(v) for v in f["idle"].split(",")]
                a[12] = (hi << 16) | lo
            if "health" in f:
                hp, dmg = [num(v) for v in f["health"].split(",")]
                a[15] = (hp << 16) | dmg
            out += b"".join(i32(v) for v in a)
        out += bytes((len(t["light"]),))
        for f in t["light"]:
            g = [num(v) for v in f["groups"].split(",")]
            pts = f["points"].split(";")
            x, y = pos(f)
            out += i32(num(f.get("flags", "1"))) + u16(x) + u16(y) + bytes(g)
            assert sum(g) == len(pts), self.path + ": light groups must add up to the points"
            for p in pts:
                px, py = tile_of(p)
                out += u16(px + 128) + u16(py + 128)
        out += bytes((len(t["item"]),))
        for f in t["item"]:
            x, y = pos(f)
            out += i32(num(f["type"])) + u16(x) + u16(y) + bytes((num(f.get("flags", "0")),))
        out += bytes((len(t["chest"]),))
        for f in t["chest"]:
            x, y = pos(f)
            slots = num(f.get("item", "255")) | (num(f.get("key", "0")) << 16)
            out += u16(x) + u16(y) + i32(slots) + i32(num(f.get("flags", "0"))) + i32(num(f.get("combo", "0")))
        out += bytes((len(t["passage"]),))
        for f in t["passage"]:
            x, y = pos(f)
            x2, y2 = pos(f, "at2") if "at2" in f else (x, y)
            link = num(f.get("link", "255")) | (num(f.get("key", "0")) << 16)
            out += u16(x) + u16(y) + u16(x2) + u16(y2) + i32(link) + i32(num(f.get("flags", "0")))
            out += i32(num(f.get("combo", "0"))) + u16(num(f.get("text", "0"))) + bytes((num(f.get("extra", "0")),))
        out += bytes((len(t["decoration"]),))
        for f in t["decoration"]:
            x, y = pos(f)
            frames = [num(v) for v in f.get("frames", "0").split(",")]
            frames += [0] * (12 - len(frames))
            word3 = num(f.get("frame", "0")) | (num(f.get("limit", "0")) << 8) | (num(f.get("sprite", "0")) << 16)
            out += b"".join(i32(v) for v in (num(f.get("flags", "0")), x, y, word3))
            out += bytes(frames)
        actions, triggers = b"", b""
        for trig in self.triggers:
            offset = len(actions)
            actions += bytes((len(trig["actions"]),)) + b"".join(trig["actions"])
            triggers += i32(trig["flags"]) + i32(offset) + i32(len(trig["tokens"])) + b"".join(trig["tokens"])
        # Thief.loadTables reads the action block (actionData) first, then the triggers (triggerData).
        out += i32(len(actions)) + actions + i32(len(triggers)) + triggers
        return out

    def block(self):
        W, H = len(self.rows[0]), len(self.rows)
        planes = [bytearray(), bytearray(), bytearray()]
        tilebytes = bytearray()
        for row in self.rows:
            assert len(row) == W, "%s: map rows differ in width" % self.path
            for ch in row:
                back, front, attr, byte = self.legend[ch]
                planes[0].append(back)
                planes[1].append(front)
                planes[2].append(attr)
                tilebytes.append(byte & 0xFF)
        script = self.script()
        tiles = rle(bytes(planes[0] + planes[1] + planes[2]))
        out = i32(len(script) + 4) + script
        out += i32(3 * W * H) + i32(len(tiles)) + tiles + bytes(32)
        tb = rle(bytes(tilebytes))
        out += i32(W * H) + i32(len(tb)) + tb
        return out


def main():
    offsets = []
    for name, stages in (("m0", (1, 2)), ("m1", (3, 4))):
        data = b""
        for s in stages:
            block = Stage(os.path.join(HERE, "stages", "%d.txt" % s)).block()
            offsets += [len(data), 0]
            data += block
        with open(os.path.join(RES, name), "wb") as f:
            f.write(data)
    with open(os.path.join(HERE, "mapoffsets.txt"), "w") as f:
        f.write("# mapOffsets of /r0, written by gen/levels.py: for stages 1..4 the bytes skipped before\n"
                "# the stage's script in its /m file, and after it (two values a stage)\n")
        f.write("".join("%d\n" % v for v in offsets))
    sheet = bytearray(struct.pack(">H", TILE_COUNT))
    for t in range(TILE_COUNT):
        sheet += bytes((1,) + TILES[t][1:]) if t in TILES else b"\0"
    with open(os.path.join(RES, "t1"), "wb") as f:
        f.write(sheet)


if __name__ == "__main__":
    main()
