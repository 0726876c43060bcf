"""Game tables: 4 /cars.dat, 68 /stages.dat, 92 /parts.dat and 148 /upgrades.dat from cars.txt,
stages.txt, parts.txt and upgrades.txt (their headers give every field and unit). The byte
layouts are those of GameCanvas.loadCarData, loadMeta, loadParts and loadLevelTables.
"""
import os
import math
import struct

HERE = os.path.dirname(os.path.abspath(__file__))


def rows(name):
    """The rows of a source table as (tag, [fields]), comments and blank lines skipped."""
    out = []
    for line in open(os.path.join(HERE, name), encoding='utf-8'):
        f = line.split('#')[0].split()
        if f:
            out.append((f[0], f[1:]))
    return out


def fx(v):
    """16.16 fixed point."""
    return int(round(float(v) * 65536))


def ids(v):
    return [] if v == '-' else [int(x) for x in v.split(',')]


def cars():
    table = {}
    for tag, f in rows('cars.txt'):
        table.setdefault(tag, {})[int(f[0])] = f[1:]
    out = [struct.pack('>B', len(table['car']))]
    last = None
    for n in range(len(table['car'])):
        price, rate, weight, power, grip, top, nitro, nos, brake, coast, down, redline, width, length = table['car'][n]
        torque = [int(v) for v in table['torque'][n]]
        turn = [int(v) for v in table['turn'][n]]
        tops = [int(v) for v in table['gear_top'][n]]
        accs = table['gear_acc'][n]
        assert len(torque) == 9 and len(turn) == 9 and len(tops) == len(accs), n
        assert tops == sorted(tops) and tops[-1] == int(top), n
        key = (int(price), int(top), int(power))
        assert last is None or all(a > b for a, b in zip(key, last)), 'car %d: not above car %d' % (n, n - 1)
        last = key
        w, l = float(width) / 2, float(length) / 2
        out.append(struct.pack('>hhiihhhh', 160 + n, 240 + n, int(weight) + 75, int(down),
                               int(weight), 160 + n, int(power), int(round(float(grip) * 100))))
        out.append(struct.pack('>9h', *torque) + struct.pack('>9h', *turn))
        out.append(struct.pack('>hhiii', int(top), int(round(float(nitro) * 10)), int(price), math.ceil(float(rate) * 65536), int(redline)))  # rate rounded up: costs truncate
        out.append(struct.pack('>4i', fx(-w), fx(-l), fx(w), fx(l)))
        out.append(struct.pack('>4ib', fx(grip), fx(brake), fx(coast), fx(nos), len(tops)))
        for v, a in zip(tops, accs):
            out.append(struct.pack('>ii', fx(a), v * 16))
    return b''.join(out), len(table['car'])


def stages(car_count, track_count):
    table = [f for tag, f in rows('stages.txt')]
    assert len(table) == 25
    out = [struct.pack('>b', len(table))]
    for n, f in enumerate(table):
        sid, heat, kind_type, req, kind, track, laps, level, reward, bonus_cash = [int(v) for v in f[:10]]
        s1, s2, s3, mark, bonus_a, bonus_b = [int(v) for v in f[10:16]]
        car = -1 if f[16] == '-' else int(f[16])
        opponents = ids(f[17])
        assert sid == n and heat == (0 if n == 24 else n // 8)
        assert kind_type == (3 if n in (7, 15, 23) else 0) and kind in (0, 2, 7, 8)
        assert track < track_count and (car >= 0) == (kind == 2) and car < car_count
        assert all(0 <= c < car_count for c in opponents) and 1 <= level <= 5
        bounds = [s1, s2, s3] if kind == 0 else [fx(s1), fx(s2), fx(s3)]
        out.append(struct.pack('>bbbbhhhbiii3iiibhbb', heat, kind_type, req, kind, track, 260 + n, 285 + n, car,
                               reward, laps, len(opponents), *bounds, bonus_a, bonus_b, mark, bonus_cash,
                               level, len(opponents)))
        out.append(struct.pack('>%dh' % len(opponents), *opponents))
    return b''.join(out)


def upgrades():
    table = [f for tag, f in rows('upgrades.txt')]
    out = [struct.pack('>b', len(table))]
    costs = {}
    for c, f in enumerate(table):
        assert int(f[0]) == c
        cost = [int(v) for v in f[2:6]]
        scale = [fx(v) for v in f[6:10]]
        assert scale == sorted(scale) and scale[0] > 65536
        costs[c] = cost
        out.append(struct.pack('>hb', int(f[1]), 4))
        for k in range(4):
            out.append(struct.pack('>ii', cost[k], scale[k]))
    return b''.join(out), costs


def parts(costs):
    table = [[int(v) for v in f] for tag, f in rows('parts.txt')]
    out = [struct.pack('>b', len(table))]
    for category, level, weight in table:
        out.append(struct.pack('>hbhi', category * 4 + level - 1, level, weight, costs[category][level - 1]))
    return b''.join(out)


def build(res):
    import race
    data, car_count = cars()
    res.write(4, data)
    res.write(68, stages(car_count, len(race.read_tracks())))
    data, costs = upgrades()
    res.write(148, data)
    res.write(92, parts(costs))
