#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources from the readable sources in gen/.

Run from the repository root:  python3 gen/generate.py
Python 3 standard library only. Sources:
  gen/font.txt    the bitmap font     -> fn0.bin..fn9.bin, fn0.png..fn9.png
  gen/images.txt  image sizes         -> the blank placeholder images and the .act palette files
  gen/levels.txt  the level tables    -> the seven *.ld files
  gen/texts.py    (when present)      -> its own files, through texts.write_all(res_dir)
"""
import os
import struct
import sys
import zlib

GEN_DIR = os.path.dirname(os.path.abspath(__file__))
RES_DIR = os.path.join(os.path.dirname(GEN_DIR), 'src', 'main', 'resources')


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)


def png_bytes(width, height, palette, alpha, rows):
    """An 8-bit indexed PNG: palette is a list of (r, g, b), alpha the tRNS values (or None),
    rows a list of height byte strings of width palette indices each."""
    raw = b''.join(b'\0' + bytes(row) for row in rows)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
    data += chunk(b'PLTE', bytes(c for rgb in palette for c in rgb))
    if alpha is not None:
        data += chunk(b'tRNS', bytes(alpha))
    return data + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')


def write_png(path, width, height, palette, alpha, rows):
    write(path, png_bytes(width, height, palette, alpha, rows))


def plte_data(png):
    """The data of the first PLTE chunk of a PNG file's bytes."""
    pos = 8
    while True:
        length, kind = struct.unpack('>I4s', png[pos:pos + 8])
        if kind == b'PLTE':
            return png[pos + 8:pos + 8 + length]
        pos += 12 + length


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def res_path(name):
    return os.path.join(RES_DIR, name.lstrip('/'))


def source_lines(name):
    """The lines of a source file in gen/."""
    with open(os.path.join(GEN_DIR, name), encoding='utf-8') as f:
        return [line.rstrip('\n') for line in f]


# ---------------------------------------------------------------------------------------------
# Fonts (read by GameCanvas.loadFont/readFontTable; the atlas by loadFontImage/loadRecoloredImage)

def read_font():
    lines = source_lines('font.txt')
    metrics, inks, glyphs = {}, {}, []
    i = 0
    while i < len(lines):
        words = lines[i].split()
        i += 1
        if not words or words[0].startswith('#'):
            continue
        if words[0] in ('height', 'ascent', 'space'):
            metrics[words[0]] = int(words[1])
        elif words[0] == 'ink':
            inks[int(words[1])] = int(words[2], 16)
        elif words[0] == 'char':
            rows = lines[i:i + 9]
            i += 9
            char = lines[i - 10][5:]
            if len(char) != 1 or any(len(r) != len(rows[0]) or r.strip('#.') for r in rows):
                sys.exit('font.txt: bad glyph %r' % char)
            glyphs.append((char, rows))
    return metrics, inks, glyphs


def font_chars():
    """The characters the fonts hold: the glyphs, the digits and '-' the game always knows,
    and the space and no-break space it adds to every font."""
    return set(c for c, rows in read_font()[2]) | set('0123456789- \u00a0')


def write_fonts():
    metrics, inks, glyphs = read_font()
    height, ascent = metrics['height'], metrics['ascent']
    top = ascent - 7  # blank rows above a glyph's 9 rows, so that its row 7 ends on the baseline
    if top < 0 or top + 9 > height or len(font_chars()) > 254:  # byte indices 0..253
        sys.exit('font.txt: metrics do not fit, or more than 254 characters')
    for n in range(10):
        # Renderer.drawTitle overlaps its glyphs by 2 pixels: fonts 8 and 9 get a 1-pixel margin on each side.
        pad = 1 if n in (8, 9) else 0
        cell_w = max(len(rows[0]) for c, rows in glyphs) + 1 + 2 * pad
        columns = 16
        width, rows_n = cell_w * columns, (len(glyphs) + columns - 1) // columns
        atlas = [bytearray(width) for _ in range(rows_n * height)]
        table = struct.pack('>bbbh', height, ascent, metrics['space'] + 2 * pad, len(glyphs))
        for i, (char, rows) in enumerate(glyphs):
            x, y = i % columns * cell_w, i // columns * height
            if x > 255 or y > 255:
                sys.exit('font.txt: atlas too large for byte offsets')
            # char, advance (= clip width), height, source x, source y, baseline
            table += struct.pack('>HbbBBb', ord(char), len(rows[0]) + 1 + 2 * pad, height, x, y, ascent)
            for r, row in enumerate(rows):
                for c, pixel in enumerate(row):
                    if pixel == '#':
                        atlas[y + top + r][x + pad + c] = 1
        ink = inks[n]
        write(res_path('fn%d.bin' % n), table)
        write_png(res_path('fn%d.png' % n), width, len(atlas),
                  [(0, 0, 0), (ink >> 16, ink >> 8 & 0xFF, ink & 0xFF)], [0, 255], atlas)


# ---------------------------------------------------------------------------------------------
# Placeholder images (ImageCache) and palette files

def keep_crc(kind, data, pos, crc):
    """data with its bytes pos..pos+3 set so that the chunk's CRC is crc. ImageCache copies a palette
    file over a PNG's PLTE data and keeps the old CRC, which the decoder checks. CRC-32 is affine in
    the message bits, so the 32 bits are solved for over GF(2)."""
    data = bytearray(data)
    data[pos:pos + 4] = bytes(4)
    start = zlib.crc32(kind + bytes(data))
    basis = {}  # top bit -> (CRC change, the bits flipped for it)
    for bit in range(32):
        flipped = bytearray(data)
        flipped[pos + bit // 8] ^= 1 << bit % 8
        change, bits = zlib.crc32(kind + bytes(flipped)) ^ start, 1 << bit
        while change and change.bit_length() - 1 in basis:
            change, bits = change ^ basis[change.bit_length() - 1][0], bits ^ basis[change.bit_length() - 1][1]
        if change:
            basis[change.bit_length() - 1] = (change, bits)
    change, bits = start ^ crc, 0
    while change:
        change, bits = change ^ basis[change.bit_length() - 1][0], bits ^ basis[change.bit_length() - 1][1]
    for bit in range(32):
        if bits >> bit & 1:
            data[pos + bit // 8] ^= 1 << bit % 8
    return bytes(data)


def write_images():
    lines = [line.split() for line in source_lines('images.txt')]
    fills = dict((words[1], words[2]) for words in lines if words and words[0] == 'fill')
    written = {}
    for words in lines:
        if not words or words[0].startswith('#') or words[0] == 'fill':
            continue
        if words[0] == 'act':
            palette = plte_data(written[words[2]])
            if len(words) > 3:  # entry 1 gets this theme's colour; entries 2 and 3 keep the CRC
                palette = keep_crc(b'PLTE', palette[:3] + bytes.fromhex(words[3]) + palette[6:], 6,
                                   zlib.crc32(b'PLTE' + palette))
            write(res_path(words[1]), palette)
            continue
        name, w, h = words[0], int(words[1]), int(words[2])
        if name in fills:  # a surface: every pixel palette entry 1, opaque
            data = png_bytes(w, h, [(0, 0, 0), tuple(bytes.fromhex(fills[name])), (0, 0, 0), (0, 0, 0)],
                             [0], [bytes([1]) * w] * h)
        else:
            data = png_bytes(w, h, [(0, 0, 0)], [0], [bytes(w)] * h)
        written[name] = data
        write(res_path(name), data)


# ---------------------------------------------------------------------------------------------
# Level tables (Game.readByte/readBytes/readShorts/readInts, little-endian)

FORMATS = {'b': '<b', 's': '<h', 'i': '<i'}


def read_levels():
    """Returns {file: ([(name, type, value)], {column: [15 values]}, [column:type, ...])}."""
    files, current, table = {}, None, None
    for line in source_lines('levels.txt'):
        words = line.split()
        if not words or words[0].startswith('#'):
            continue
        if words[0] == 'file':
            current = files.setdefault(words[1], ([], {}, []))
        elif words[0] == 'byte':
            current[0].append((words[1], 'b', int(words[2])))
        elif words[0] == 'table':
            table = []
        elif words[0] == 'end':
            if len(table) != 15:
                sys.exit('levels.txt: a table needs 15 levels')
            table = None
        elif table is not None and words[0] == 'level':
            current[2].extend(words[1:])
        elif table is not None:
            if int(words[0]) != len(table) + 1 or len(words) != len(current[2]) + 1:
                sys.exit('levels.txt: bad level line %r' % line)
            table.append(words[0])
            for column, value in zip(current[2], words[1:]):
                current[1].setdefault(column.split(':')[0], []).append(int(value))
    return files


def check_levels(name, v):
    """Stops on a value that would crash or hang the game reading the file."""
    def need(ok, what):
        if not ok:
            sys.exit('levels.txt: %s: %s' % (name, what))
    for key, values in v.items():
        if key.endswith('Ms') or key in ('seconds', 'levelMs'):
            need(all(x > 0 for x in values), key + ' must be > 0')
    for l in range(15):
        if name in ('/fastwords.ld', '/fastracks.ld'):
            s, n = v['speed'][l], v['words' if 'words' in v else 'notes'][l]
            k = v['targets' if 'targets' in v else 'scoring'][l]
            need(s > 0 and n >= 2 and 1 <= k <= n, 'level %d: speed, counts' % (l + 1))
            lanes = 1 if l < v['stage1Limit' if 'stage1Limit' in v else 'stageOneLimit'] else 2
            if name == '/fastwords.ld':
                interval = (v['seconds'][l] * 1000 - 240 // s * 65) // (n - 1)
                cross = (322 + 100) * 65 // s * 115 // 100  # a 100-px word, 15 % frame slack
                lanes = lanes if l < v['stage2Limit'] else 3
                need(interval > 0 and interval * (3 if lanes < 3 else 6) > cross,
                     'level %d: a lane would hold a 4th word' % (l + 1))
            else:
                interval = (v['seconds'][l] * 1000 - 319 // s * 65) // (n - 1)
                need(interval > 0 and interval * 10 > 320 * 65 // s * 115 // 100,
                     'level %d: a lane would hold an 11th note' % (l + 1))
        if name == '/memory.ld':
            need(1 <= v['targets'][l] <= 9, 'level %d: targets 1..9' % (l + 1))
        if name == '/countthesmiles.ld':
            need(2 <= v['faces'][l] <= 20, 'level %d: faces 2..20' % (l + 1))
        if name == '/portal.ld':
            need(1 <= v['correctPct'][l] <= 100 and v['cellMs'][l] < 32000, 'level %d' % (l + 1))
        if name == '/words.ld':
            need(3 <= v['width'][l] <= 15 and 3 <= v['height'][l] <= 10, 'level %d: grid' % (l + 1))
            need(v['words'][l] >= 1 and 0 <= v['playerWords'][l] and v['directions'][l] & 7,
                 'level %d: words, directions' % (l + 1))


def write_levels():
    for name, (scalars, columns, order) in read_levels().items():
        values = dict((n, x) for n, t, x in scalars)
        values.update(columns)
        check_levels(name, values)
        data = b''.join(struct.pack(FORMATS[t], x) for n, t, x in scalars)
        for column in order:
            key, kind = column.split(':')
            data += b''.join(struct.pack(FORMATS[kind], x) for x in columns[key])
        write(res_path(name), data)


def main():
    write_fonts()
    write_images()
    write_levels()
    sys.path.insert(0, GEN_DIR)
    try:
        import texts
    except ImportError:
        texts = None
        print('gen/texts.py not found: texts, language list and pages not written')
    if texts is not None:
        texts.write_all(RES_DIR)
    print('written into ' + RES_DIR)


if __name__ == '__main__':
    main()
