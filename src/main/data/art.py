"""Placeholder art and sounds: plain solid-colour PNGs (no drawings) and near-silent WAVs.

Every resource path of Drawable.paths ending in .png gets an image. Renderer sprites are frames
of height x height side by side (frame count = width / height): 215 upgrade categories (4 frames),
221 and 222 trophies (5 frames: none, bronze, silver, gold, all heats complete), car sprites
160-169 (one 32x32 frame each); every other id (spriteTable sprites, scene images 84, 1, 2, 67, 77)
is one 16x16 tile. Also the class-path images SceneRenderer and LogoCanvas name, the sounds
200/201 (8 kHz 8-bit mono PCM, 1 s) and resource 178 (layout, format in Layout.java).
"""
import struct
import zlib

FRAMES = {215: [0x3060C0, 0xC03030, 0x30A040, 0xA040C0],
          221: [0x606060, 0xB06830, 0xC0C0C8, 0xF0C020, 0x40E0E0],
          222: [0x505050, 0x905020, 0xA0A0A8, 0xD0A010, 0x20C0C0]}
CAR_SIZE = 32
TILE = 16
SMALL = {'/lock.png': 0x808080, '/dan.png': 0x20A0F0, '/gong.png': 0xF08020, '/tiao.png': 0x40C040,
         '/kong.png': 0xC040C0, '/bhollowstart.png': 0xE8E8F0, '/yhollostart.png': 0xF0F0E0,
         '/ysolidstart.png': 0xF0D000, '/bsolidstart.png': 0x2050E0,
         '/blackpane.png': 0x000000, '/bluepane.png': 0x2050E0}


def png(width, height, colours):
    """RGB PNG split into len(colours) equal vertical bands, each a solid colour."""
    band = width // len(colours)
    row = b''.join(bytes(((colours[min(x // band, len(colours) - 1)] >> s) & 255 for s in (16, 8, 0)))
                   for x in range(width))
    raw = (b'\0' + row) * height

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def hue(n):
    """A distinct mid colour per number."""
    return ((n * 97) % 200 + 40) << 16 | ((n * 57) % 200 + 40) << 8 | (n * 151) % 200 + 40


def wav(pitch):
    """1 s of 8 kHz 8-bit mono PCM: a square wave at pitch Hz, amplitude 3 of 128 (near silent)."""
    data = bytes(131 if (i * pitch * 2 // 8000) % 2 else 125 for i in range(8000))
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    return (b'RIFF' + struct.pack('<I', 4 + 8 + len(fmt) + 8 + len(data)) + b'WAVE'
            + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(data)) + data)


def build(res):
    for rid, path in enumerate(res.paths):
        if not path or not path.endswith('.png'):
            continue
        if rid in FRAMES:
            res.write(rid, png(24 * len(FRAMES[rid]), 24, FRAMES[rid]))
        elif 160 <= rid <= 169:
            res.write(rid, png(CAR_SIZE, CAR_SIZE, [hue(rid - 160 + 1)]))
        else:
            res.write(rid, png(TILE, TILE, [hue(rid)]))
    for path, colour in SMALL.items():
        res.write_path(path, png(8, 10, [colour]))
    res.write_path('/logo0.png', png(200, 80, [0x203080]))
    res.write_path('/logo1.png', png(200, 80, [0xF0A020]))
    res.write(200, wav(220))
    res.write(201, wav(330))
    res.write(178, struct.pack('>HH', 240, 320))
