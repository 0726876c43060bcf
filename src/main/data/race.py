"""Tracks: 146 /tracks.dat and 144 /paths.dat from tracks.txt (its header gives every field).

/tracks.dat: track count byte, then per track kind byte, lap length short, light byte, par int.
/paths.dat: track count byte, then per track 4 ints {lap length, width, start x, start y} and a
segment count byte, then per segment ints length, turn, rise and a surface byte.
"""
import math
import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))


def read_tracks():
    tracks = []
    for line in open(os.path.join(HERE, 'tracks.txt'), encoding='utf-8'):
        f = line.split('#')[0].split()
        if not f:
            continue
        if f[0] == 'track':
            assert int(f[1]) == len(tracks), line
            tracks.append({'kind': int(f[2]), 'light': int(f[3]), 'width': int(f[4]),
                           'par': int(f[5]), 'segs': []})
        elif f[0] == 'seg':
            tracks[-1]['segs'].append([int(v) for v in f[1:5]])
        else:
            raise ValueError(line)
    return tracks


def centre_line(segs):
    """Points of the centre line every degree of turn (or once per straight), from the start."""
    x = y = heading = 0.0
    points = [(x, y)]
    for length, turn, _, _ in segs:
        steps = max(1, abs(turn))
        for i in range(steps):
            h = math.radians(heading + turn * (i + 0.5) / steps)
            x += length / steps * math.sin(h)
            y -= length / steps * math.cos(h)
            points.append((x, y))
        heading += turn
    return points


def build(res):
    tracks = read_tracks()
    info = [struct.pack('>b', len(tracks))]
    paths = [struct.pack('>b', len(tracks))]
    for n, t in enumerate(tracks):
        segs = t['segs']
        length = sum(s[0] for s in segs)
        points = centre_line(segs)
        gap = math.hypot(*points[-1])
        if sum(s[1] for s in segs) != 360 or sum(s[2] for s in segs) != 0 or gap > 2:
            raise ValueError('track %d does not close (gap %.1f m)' % (n, gap))
        start_x = round(-min(p[0] for p in points))
        start_y = round(-min(p[1] for p in points))
        info.append(struct.pack('>bhbi', t['kind'], length, t['light'], t['par']))
        paths.append(struct.pack('>iiiib', length, t['width'], start_x, start_y, len(segs)))
        for s in segs:
            paths.append(struct.pack('>iiib', *s))
    res.write(146, b''.join(info))
    res.write(144, b''.join(paths))
