#!/usr/bin/env python3
"""Turns the readable resource sources in this folder into the binary files the game reads.

usage: make.py SOURCE_DIR OUTPUT_DIR
  strings/*.txt -> /ldf and /EN.<GROUP>.lng   (TextBundle)
  gfx.txt       -> /c (palette), /f (fonts), /gt (frame table, sub-rectangles),
                   /i (frame images) and the loose PNGs it names   (SpriteRenderer, GameApp, MoreGames)
  menus.txt     -> /mt   (MenuPage, SceneLoader)
  sounds.txt    -> /st and /s   (SoundManager)
  mi.txt        -> /mi   (MoreGames), every line ended by CRLF
All placeholder art is plain one-colour rectangles, a colour for each cell of a frame; every sound is one plain MIDI note.
"""
import colorsys
import math
import os
import struct
import sys
import zlib


def png(width, height, colours):
    """An RGB PNG of plain one-colour cells of width x height, colours[row][col]."""
    data = b"".join((b"\0" + b"".join(bytes.fromhex("%06x" % rgb) * width for rgb in row)) * height
                    for row in colours)
    chunk = lambda kind, data: (struct.pack(">I", len(data)) + kind + data
                                + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width * len(colours[0]),
                                                                height * len(colours), 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(data, 9)) + chunk(b"IEND", b""))


def cell_colour(frame, cell):
    """A colour of its own for each cell of a frame: the hue steps on from cell to cell, the brightness alternates."""
    r, g, b = colorsys.hsv_to_rgb((frame * 0.37 + cell * 0.29) % 1.0, 0.65, 0.9 if cell % 2 == 0 else 0.6)
    return int(r * 255) << 16 | int(g * 255) << 8 | int(b * 255)


def lines(path):
    with open(path, encoding="utf-8") as f:
        for line in f:
            line = line.rstrip("\n")
            if line.strip() and not line.lstrip().startswith("#"):
                yield line


def number(word):
    return int(word, 0)


def write(out, name, data):
    path = os.path.join(out, name.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def utf(text):
    data = text.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def strings(src, out):
    write(out, "ldf", bytes([1, 1, 2]) + b"EN")
    for group, name in enumerate(["MAIN", "CAMPAIGN"]):
        texts = {}
        for line in lines(os.path.join(src, "strings", "EN.%s.txt" % name)):
            key, _, text = line.partition(" ")
            texts[number(key) & 0xffff] = text.replace("\\n", "\r")
        count = max(texts) + 1
        data = struct.pack(">hbhi", 0x4c4e, 1, count, 0)
        data += b"".join(utf(texts.get(i, "")) for i in range(count))
        write(out, "EN.%s.lng" % name, data)


def chunk(kind, payload):
    return struct.pack(">2sh", kind.encode(), len(payload)) + payload


def chunk_file(*chunks):
    return struct.pack(">hh", 0x4754, 0x0501) + b"".join(chunks) + struct.pack(">h", -1)


def gfx(src, out):
    palette, fonts, frames, images = {}, [], {}, []
    subrects = 0
    default = None
    for line in lines(os.path.join(src, "gfx.txt")):
        w = line.split("#")[0].split()
        if w[0] == "colour":
            palette[number(w[1])] = number(w[2])
        elif w[0] == "font":
            fonts.append([number(v) for v in w[1:6]])
        elif w[0] in ("frame", "frames"):
            first, _, last = w[1].partition("-")
            for i in range(number(first), number(last or first) + 1):
                frames[i] = [number(v) for v in w[2:]]
        elif w[0] == "default":
            default = [number(v) for v in w[1:]]
        elif w[0] == "subrects":
            subrects = number(w[1])
        elif w[0] == "image":
            images.append((w[1], number(w[2]), number(w[3]), number(w[4])))
    count = max(frames) + 1
    co = struct.pack(">h", len(palette)) + b"".join(struct.pack(">i", palette[i]) for i in range(len(palette)))
    fn = struct.pack(">h", len(fonts)) + b"".join(struct.pack(">5b", *f) for f in fonts)
    it, pack = struct.pack(">h", count), b""
    for i in range(count):
        cols, rows, cw, ch, anchor, offx, offy = (frames.get(i, default) + [0, 0])[:7]
        it += struct.pack(">bbBbhhh", 0, 0, cols << 4 | rows, anchor, offx, offy, 1)
        image = png(cw, ch, [[cell_colour(i, row * cols + col) for col in range(cols)] for row in range(rows)])
        pack += struct.pack(">hh", i, len(image)) + image
    ft = struct.pack(">h", subrects) + bytes(7 * subrects)
    write(out, "c", chunk_file(chunk("CO", co)))
    write(out, "f", chunk_file(chunk("FN", fn)))
    write(out, "gt", chunk_file(chunk("IT", it), chunk("FT", ft)))
    write(out, "i", pack)
    for name, width, height, colour in images:
        write(out, name, png(width, height, [[colour]]))


MENU_ITEMS = {"button": 101, "radio": 104, "textblock": 106, "keyhelp": 107, "slider": 108,
              "setting": 109, "marker": 110, "text": 111, "left": 2, "right": 3}


def menus(src, out):
    screens = {}
    current = None
    for line in lines(os.path.join(src, "menus.txt")):
        w = line.split("#")[0].split()
        if w[0] == "screen":
            current = screens[number(w[1])] = [number(w[2])]
        else:
            args = [number(v) for v in w[1:]]
            current.append(struct.pack(">bb", 3 + len(args), MENU_ITEMS[w[0]])
                           + b"".join(struct.pack(">i", a) for a in args))
    data = struct.pack(">b", max(screens) + 1)
    for i in range(max(screens) + 1):
        screen = screens.get(i, [0])
        data += struct.pack(">bb", screen[0], len(screen) - 1) + b"".join(screen[1:])
    write(out, "mt", data)


def tone(hz, ms):
    """A MIDI file (format 0) of one plain note: the tone's pitch for its length, at 120 beats a minute."""
    def vlq(n):
        data = bytes([n & 0x7f])
        while n > 0x7f:
            n >>= 7
            data = bytes([0x80 | n & 0x7f]) + data
        return data
    note = max(0, min(127, round(69 + 12 * math.log2(hz / 440.0))))
    events = b"\0\x90" + bytes([note, 100]) + vlq(ms * 96 // 500) + b"\x80" + bytes([note, 0]) + b"\0\xff\x2f\0"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(events)) + events)


def sounds(src, out):
    tracks = {}
    for line in lines(os.path.join(src, "sounds.txt")):
        w = [number(v) for v in line.split("#")[0].split()]
        tracks[w[0]] = w[1:]
    count = max(tracks) + 1
    index, audio = struct.pack(">h", count), b""
    for i in range(count):
        if i not in tracks:
            index += struct.pack(">b", -1)
            continue
        flags, priority, group, following, volume, alias, hz, ms = tracks[i]
        index += struct.pack(">bbbbbibb", flags, 1, priority, group, following, 0, volume, alias)
        data = tone(hz, ms)
        audio += struct.pack(">hh", i, len(data)) + data
    write(out, "st", index)
    write(out, "s", audio)


def more_games(src, out):
    write(out, "mi", "".join(line + "\r\n" for line in lines(os.path.join(src, "mi.txt"))).encode("utf-8"))


if __name__ == "__main__":
    source, output = sys.argv[1], sys.argv[2]
    for make in (strings, gfx, menus, sounds, more_games):
        make(source, output)
