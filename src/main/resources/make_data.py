#!/usr/bin/env python3
"""Writes the game's data files, in their plainest working form, next to this script.

Run: python3 src/main/resources/make_data.py   (standard library only)

Pack files (/1-/24) are read by GameEngine.openCompressed/openResource:
  u32 BE length, then LZMA-alone data whose size field holds the real decoded size.
Decoded: u16 chunkCount, u16 parts (1), u16 firstChunk (0), (chunkCount+1) u32 offsets
(absolute in the decoded stream), then the chunks, each with one leading byte that is skipped.
All art is blank (0x0 modules or transparent pixels); the game's text is not available, so each
string is a placeholder naming its table and index.
"""
import lzma
import math
import os
import struct
import zlib

OUT = os.path.dirname(os.path.abspath(__file__))


def u8(v): return struct.pack('<B', v)
def u16(v): return struct.pack('<H', v)
def u32(v): return struct.pack('<I', v)


# ---------------------------------------------------------------- container

def pack(chunks):
    """Single-part pack: header, offset table, chunks (each behind one skipped byte)."""
    n = len(chunks)
    pos = 2 + 2 + 2 + 4 * (n + 1)
    offsets, body = [], b''
    for c in chunks:
        offsets.append(pos)
        body += b'\0' + c
        pos += 1 + len(c)
    offsets.append(pos)
    raw = u16(n) + u16(1) + u16(0) + b''.join(u32(o) for o in offsets) + body
    comp = bytearray(lzma.compress(raw, format=lzma.FORMAT_ALONE))
    comp[5:13] = struct.pack('<Q', len(raw))  # the decoder needs the real size, not FF x 8
    return struct.pack('>I', len(comp)) + bytes(comp)


# ---------------------------------------------------------------- images

def png(w, h):
    """Fully transparent RGBA PNG."""
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    raw = b''.join(b'\0' + b'\0\0\0\0' * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


# ---------------------------------------------------------------- sprites (Sprite.load)

def frames_anims(F, A, K):
    """No frame modules, no rects, F empty frames; K animation frames (frame 0) shared by A anims."""
    return (u16(0) + u16(0) + u16(F) + b'\0\0\0\0\0' * F
            + u16(K) + b'\0\x01\0\0\0' * K + u16(A) + (u8(K) + b'\0' + u16(0)) * A)


def blank_sprite(F=256, A=128, K=16, P=2, module=(0, 0)):
    """Modules, frames, animations, palettes. One module (0x0 = nothing to draw, or 1x1 with one
    transparent 8-bit pixel), F frames, A animations of K frames, P one-colour palettes."""
    w, h = module
    pixels = u16(w * h) + b'\0' * (w * h)
    return (u16(991) + u32(0x01010101) + u16(1) + u8(w) + u8(h) + frames_anims(F, A, K)
            + u16(0x5515) + u8(P) + u8(1) + b'\0\0' * P + u16(0x5602) + pixels)


def image_sprite(F=256, A=128, K=16):
    """Module 0 taken from a real 2x2 transparent PNG (flag 4): buildScaledImages reads images[0]."""
    p = png(2, 2)
    return (u16(991) + u32(0x00010105) + u16(1) + u8(0) + u8(2) + u8(2) + frames_anims(F, A, K)
            + u8(1) + u16(len(p)) + p + u8(0))


FONT_CHARS = 89  # length of the character string in Sprite.charIndex


def font_sprite():
    """Two 0x0 modules; frame 0 holds one part per character, all module 0."""
    return (u16(991) + u32(0x00000101) + u16(2) + b'\0\0\0\0'
            + u16(FONT_CHARS) + b'\0\0\0\0' * FONT_CHARS + u16(0)
            + u16(1) + u8(FONT_CHARS) + b'\0' + u16(0) + u8(0))


# ---------------------------------------------------------------- strings (parseStrings)

def string_table(t, count, special=None):
    special = special or {}
    out = b'\0' * 6 + struct.pack('>h', count)
    for i in range(count):
        s = special.get(i, 'T%d %d' % (t, i)).encode('utf-8')
        out += struct.pack('>H', len(s)) + s
    return out


TABLE_SIZES = [115] + [10] * 11 + [16]  # table 0 read up to 114, table 12 up to 15
SPECIAL0 = {28: 'VERSION X.X.X', 29: 'KEY'}

# ---------------------------------------------------------------- sounds

# ---------------------------------------------------------------- map-select stage files

def stage_file(w=16, h=16):
    """loadTileSet(11..15, false): three sections {map, dims, flip bits} (layer, overlay, back,
    front), twelve chunks. Every tile is 0xFF (empty), so no tile art is touched. Dims chunk:
    u16 W, u16 H. Flip bits: 2 per tile, 4 tiles per byte."""
    section = [b'\xff' * (w * h), u16(w) + u16(h), b'\0' * ((w * h + 3) // 4)]
    return pack(section * 4)


# ---------------------------------------------------------------- level files

def level_file(w=16, h=16, extra=(), ops=b'\x26' + u16(3) + u16(0), start=280, layer=0):
    """Level L reads levelFiles[L] (/3../13, /19): 0 actor script, 1 script tables, 2/3 collision
    map and dims, 4 unused, 5/6/7 layer, 8/9/10 overlay (processLoadStep, loadTileSet with tiles).
    /3, /5, /10 and /19 are also sceneryFiles: 11/12/13 back, 14/15/16 front; every level file
    gets them. Script: the player [type 0, id 1, x 60, y 280 (feet)], a camera zone over the
    whole map [type 22, id 3, left, top, right, bottom, layer: hiddenLayer] and a trigger [type 23, id 4, left, top,
    right, bottom, table] over the columns from x = start. Its table 1 holds one camera entry
    (kind 1) of one block at step 0 running ops: by default op 38, event 3 (the level is complete).
    Collision: rows 14 and 15 solid (1), the rest empty, so the ground top is y = 280. All art
    maps empty. extra: more [type, id, x, y, ...] records."""
    dims = u16(w) + u16(h)
    empty = [b'\xff' * (w * h), dims, b'\0' * ((w * h + 3) // 4)]
    records = [(0, 1, 60, 280), (22, 3, 0, 0, w * 20, h * 20, layer), (23, 4, start, 0, w * 20, h * 20, 1)] + list(extra)
    script = b''.join(struct.pack('<b%dh' % len(r), len(r), *r) for r in records)
    tables = u8(1) + u16(1) + u8(1) + u16(0) + u8(1) + u8(0) + u16(1) + u16(0) + u8(1) + ops
    collision = b'\0' * (w * (h - 2)) + b'\1' * (w * 2)
    return pack([script, tables, collision, dims, b''] + empty * 4)


EMPTY_MIDI = bytes.fromhex('4D546864000000060000000100604D54726B0000000400FF2F00')


def main():
    files = {}
    # /1: #0 font, #1 backdrop (menuImage, 1x1), #2 level-select header (levelSelectImage, drawn as Image)
    files['1'] = pack([font_sprite(), blank_sprite(F=1, A=1, K=1, P=1, module=(1, 1)),
                       blank_sprite(F=1, A=1, K=1, P=1, module=(1, 1))])
    # /2: 52 sprites, #6 with a real image (level 0 scales it)
    files['2'] = pack([image_sprite() if i == 6 else blank_sprite() for i in range(52)])
    files['20'] = pack([string_table(t, n, SPECIAL0 if t == 0 else None)
                        for t, n in enumerate(TABLE_SIZES)])
    sine = b''.join(struct.pack('<i', round(256 * math.sin(2 * math.pi * i / 256))) for i in range(256))
    files['22'] = pack([sine])
    files['23'] = pack([struct.pack('>i', 0)])  # no tables
    files['24'] = pack([EMPTY_MIDI] * 18)
    # Needed by the New Game path (state 20 loads stage 12, state 19 stages 11..15):
    # /21: 21 tile/backdrop sprites, blank, two palettes each (state 20 forces palette 1).
    files['21'] = pack([blank_sprite(F=1, A=1, K=1, P=2) for _ in range(21)])
    # /14../18: stage maps of the map-select screen (levelFiles/sceneryFiles 11..15), all empty.
    for n in range(14, 19):
        files[str(n)] = stage_file()
    # /3../13 (levels 0-10) and /19 (level 16). Levels 6-9 draw snow with /2#44 (drawSnow), which
    # scanScriptResources loads only for a type-78 (or 83) record: one type-78 actor, id 2.
    # Level 1 also holds an enemy [type 2, id, x, y, health], a health and an energy piece [type
    # 30, id, x, y, kind]. Level 9 holds the head of a chain [type 60, id, x, y], which makes the
    # ten followers that its checkpoint saves. Level 10 (no scenery: its zone hides the back
    # layers, layer -3) ends with op 119 (the fade out to level 16), and level 16 runs op 121 (the
    # fade in to the credits) as soon as it starts.
    for n in range(3, 13):
        files[str(n)] = level_file(extra=[(78, 2, 160, 280)] if 9 <= n <= 12 else [])
    files['4'] = level_file(extra=[(2, 7, 140, 280, 20), (30, 5, 200, 280, 0), (30, 6, 240, 280, 1)])
    files['12'] = level_file(extra=[(78, 2, 160, 280), (60, 5, 240, 280)])
    files['13'] = level_file(ops=bytes([119]), layer=-3)
    files['19'] = level_file(ops=bytes([121]), start=0)
    files['logo.png'] = png(1, 1)
    files['new.png'] = png(1, 1)
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-9s %6d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
