#!/usr/bin/env python3
"""Builds the game's binary resources from the readable sources beside this file.

Usage: build.py OUT_DIR. Resource ids, paths and fixed sizes come from Drawable.java (the table
the game reads them through). Each module below writes its part:
  text.py    177 text (text/*.tsv)
  tables.py  4 cars, 68 stages, 92 parts, 148 upgrades
  art.py     placeholder images and sounds, 178 layout
  menus.py   69 navigator, 76 scenes (menus.txt)
  race.py    144 track paths, 146 tracks
"""
import os
import re
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
JAVA = os.path.join(HERE, '..', 'java', 'unnamed', 'Drawable.java')


def java_array(src, name):
    body = re.search(r'\b%s\s*=\s*\{(.*?)\};' % name, src, re.S).group(1)
    return [v.strip() for v in body.split(',') if v.strip()]


class Resources:
    def __init__(self, out):
        src = open(JAVA, encoding='utf-8').read()
        self.out = out
        self.paths = [None if v == 'null' else v.strip('"') for v in java_array(src, 'paths')]
        self.sizes = [int(v) for v in java_array(src, 'sizes')]

    def path(self, rid):
        return self.paths[rid]

    def write(self, rid, data):
        """Writes resource rid, padded with zeros to its declared size where it has one."""
        size = self.sizes[rid] if rid < len(self.sizes) else 0
        if size:
            if len(data) > size:
                sys.exit('resource %d: %d bytes, more than the %d Drawable.sizes gives' % (rid, len(data), size))
            data = data + bytes(size - len(data))
        self.write_path(self.paths[rid], data)

    def write_path(self, path, data):
        target = os.path.join(self.out, path.lstrip('/'))
        os.makedirs(os.path.dirname(target), exist_ok=True)
        with open(target, 'wb') as f:
            f.write(data)


def main():
    res = Resources(sys.argv[1])
    import text, tables, art, menus, race
    for module in (text, tables, art, menus, race):
        module.build(res)


if __name__ == '__main__':
    main()
