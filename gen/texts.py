#!/usr/bin/env python3
"""Writes the game's text files from gen/texts.txt: the language list `I`, the text pack `PACK0`,
the page script `gmg2` and the blank page image that gmg2 names.

gen/generate.py calls write_all(res_dir); run alone, this file writes into src/main/resources.
Python 3 standard library only. Layouts (big-endian, strings as Java's writeUTF):
  I      byte count; count x (UTF name, byte column)           GameCanvas.loadLanguages
  PACK0  21 x u16 offset; group g at 2g+2+offset[g]:           GameCanvas.loadPack
         short firstId, short count, count x UTF
  gmg2   header, languages, pages, menu slots, start and exit pages   GameCanvas.loadPages
"""
import os
import re
import struct
import zlib

GEN_DIR = os.path.dirname(os.path.abspath(__file__))
RES_DIR = os.path.join(os.path.dirname(GEN_DIR), 'src', 'main', 'resources')

LANGUAGE = 'English'          # the one language; its column in gmg2 is 0
TEXT_COUNT = 516              # ids 0..515 go into group 0; 516..518 are gmg2's slot texts
GROUPS = 21                   # text groups in a pack; 1..20 stay empty

PAGE_IMAGE = 'page0.png'      # the blank page image (its first palette colour is the page background)
PAGE_SIZE = (176, 120)
PAGE_COLOUR = (0xF2, 0xEA, 0xE2)
PAGE_TEXT = 'Daily training for a positive mind.'
SLOT_TEXT = 'About'           # main-menu label of the slot that shows the page

PARAM = re.compile(r'\{P(\d+)\}')


def utf(s):
    """Java's DataOutputStream.writeUTF: u16 length, then modified UTF-8."""
    out = bytearray()
    for ch in s:
        c = ord(ch)
        if 1 <= c <= 0x7F:
            out.append(c)
        elif c <= 0x7FF:
            out += bytes((0xC0 | c >> 6, 0x80 | c & 0x3F))
        else:
            out += bytes((0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F))
    if len(out) > 0xFFFF:
        raise ValueError('text too long')
    return struct.pack('>H', len(out)) + bytes(out)


def decode(source):
    """One texts.txt entry as the game's string: \\n, \\\\ and {P<n>} (= U+FFFF then char n)."""
    out = []
    i = 0
    while i < len(source):
        ch = source[i]
        m = PARAM.match(source, i)
        if m:
            code = int(m.group(1))
            if code > 24:
                raise ValueError('parameter code out of range: ' + m.group(0))
            out.append('\uffff' + chr(code))
            i = m.end()
        elif ch == '\\':
            nxt = source[i + 1:i + 2]
            if nxt == 'n':
                out.append('\n')
            elif nxt == '\\':
                out.append('\\')
            else:
                raise ValueError('unknown escape \\' + nxt)
            i += 2
        else:
            if not ' ' <= ch <= '~':
                raise ValueError('character outside printable ASCII: %r' % ch)
            out.append(ch)
            i += 1
    return ''.join(out)


def read_texts(path=None):
    """The texts of ids 0..TEXT_COUNT-1, in order."""
    texts = {}
    with open(path or os.path.join(GEN_DIR, 'texts.txt'), encoding='utf-8') as f:
        for number, line in enumerate(f, 1):
            line = line.rstrip('\n')
            if not line or line.startswith('#'):
                continue
            key, sep, text = line.partition('\t')
            if not sep or not key.isdigit():
                raise ValueError('texts.txt:%d: expected <id><TAB><text>' % number)
            key = int(key)
            if key in texts or not 0 <= key < TEXT_COUNT:
                raise ValueError('texts.txt:%d: id %d repeated or out of range' % (number, key))
            try:
                texts[key] = decode(text)
            except ValueError as e:
                raise ValueError('texts.txt:%d: %s' % (number, e))
    missing = [i for i in range(TEXT_COUNT) if i not in texts]
    if missing:
        raise ValueError('texts.txt: ids missing: %s' % missing)
    return [texts[i] for i in range(TEXT_COUNT)]


def language_list():
    return bytes((1,)) + utf(LANGUAGE) + bytes((0,))


def text_pack(texts):
    """Group 0 = all texts; groups 1..20 point at one shared empty block placed first."""
    header = 2 * GROUPS
    empty = struct.pack('>hh', 0, 0)
    offsets = [header + len(empty) - 2] + [header - (2 * g + 2) for g in range(1, GROUPS)]
    group0 = struct.pack('>hh', 0, len(texts)) + b''.join(utf(t) for t in texts)
    return struct.pack('>%dH' % GROUPS, *offsets) + empty + group0


def page_script():
    out = bytearray()
    out += bytes((0,)) + utf('') + bytes((0, 0)) + struct.pack('>hhi', 0, 0, 0)   # ignored header
    out += bytes((1, 1, 1))                   # columnCount, optionCount (image names), pageTotal
    out += utf(PAGE_IMAGE) + utf('') + utf(PAGE_TEXT)     # page 0: image, caption (no link), text
    out += bytes((0,))                        # extraPageCount
    out += bytes((1,)) + utf('') + bytes((0,)) + utf(SLOT_TEXT)   # slot 0: shows page 0
    out += bytes((0,))                        # slot 1 disabled, which ends the slots
    out += bytes((1, 0, 1, 1))                # start pages: 1 x (page 0, skip 1, auto-advance)
    out += bytes((1, 0, 1, 1))                # exit pages: the same
    return bytes(out)


def png(width, height, palette):
    """An 8-bit indexed PNG, every pixel palette entry 0."""
    def chunk(kind, data):
        return (struct.pack('>I', len(data)) + kind + data
                + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF))
    rows = (b'\0' + bytes(width)) * height
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(c for rgb in palette for c in rgb))
            + chunk(b'IDAT', zlib.compress(rows, 9))
            + chunk(b'IEND', b''))


def write_all(res_dir):
    for text in (LANGUAGE, PAGE_IMAGE, PAGE_TEXT, SLOT_TEXT):
        decode(text)                          # printable ASCII only, like the texts
    files = {
        'I': language_list(),
        'PACK0': text_pack(read_texts()),
        'gmg2': page_script(),
        PAGE_IMAGE: png(PAGE_SIZE[0], PAGE_SIZE[1], [PAGE_COLOUR]),
    }
    os.makedirs(res_dir, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(res_dir, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    write_all(RES_DIR)
