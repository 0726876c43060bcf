"""Builds resource 177, the text cells of every language, from text/*.tsv.

Each .tsv line is `id<TAB>zh<TAB>en` (UTF-8, '#' starts a comment line); every .tsv file in text/
is read and an id may appear once. The binary layout is documented in TextRenderer.java.
"""
import glob
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
LANGUAGES = 2  # column order after the id: 0 Simplified Chinese, 1 English
MAX_ID = 499


def read_cells():
    cells = {}
    for path in sorted(glob.glob(os.path.join(HERE, 'text', '*.tsv'))):
        with open(path, encoding='utf-8') as f:
            for n, line in enumerate(f, 1):
                line = line.rstrip('\r\n')
                if not line.strip() or line.startswith('#'):
                    continue
                parts = line.split('\t')
                where = '%s:%d' % (os.path.basename(path), n)
                if len(parts) != 1 + LANGUAGES:
                    sys.exit('%s: want id and %d texts separated by tabs' % (where, LANGUAGES))
                cid = int(parts[0])
                if not 0 <= cid <= MAX_ID or cid in cells:
                    sys.exit('%s: cell id %d out of range or defined twice' % (where, cid))
                cells[cid] = parts[1:]
    return cells


def encode(cells):
    slots = max(cells) + 1 if cells else 0
    start = 3 + LANGUAGES * slots * 4
    table, body, placed = bytearray(), bytearray(), {}
    for lang in range(LANGUAGES):
        for cid in range(slots):
            text = cells.get(cid, [''] * LANGUAGES)[lang]
            if text not in placed:
                placed[text] = start + len(body)
                body += text.encode('utf-16-be')
            offset = placed[text] if text else 0
            if offset > 0xFFFF:
                sys.exit('text: cell %d starts beyond 64 KiB' % cid)
            table += struct.pack('>HH', offset, len(text.encode('utf-16-be')) // 2)
    return struct.pack('>BH', LANGUAGES, slots) + bytes(table) + bytes(body)


def build(res):
    res.write(177, encode(read_cells()))
