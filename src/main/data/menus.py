"""The menus: navigator states (resource 69, format in Navigator.java) and the scene pages that
draw them (resource 76, format in SceneRenderer.loadData), both from the definitions below.

The menu track (music 0) is selected where the menus begin: the language list at start and the
loading pages; it loops on from there. A state is a titled page with rows (its items, top to bottom) plus key-only items; each row is a
menu cell (text/menus.tsv, 310+) or a text id of ScreenController.buildCommand. Coordinates are
pixels of the 240x320 screen; scene anchors keep no proportional offset except where a
transition moves the car display (keyframes on progress 0..255, see CAR_KEYS).
"""
import struct

# Navigator item actions and flags (Navigator.java).
NONE, PUSH, SET, REPLACE, POP, EVENT = 0, 1, 2, 3, 4, 5
KEY_ONLY = 1
# Key-bit numbers of GameCanvas.mapKeyCode: digits are 0-9.
FIRE, UP, DOWN, LEFT, RIGHT, SOFT_LEFT, SOFT_RIGHT = 12, 13, 14, 15, 16, 17, 18
# Graphics anchors.
HCENTER, VCENTER, LEFT_A, RIGHT_A, TOP = 1, 2, 4, 8, 16

PALETTE = [
    (214, 222, 236),  # 0 page
    (250, 190, 50),   # 1 title band
    (250, 250, 250),  # 2 panel
    (30, 80, 200),    # 3 cursor
    (40, 44, 64),     # 4 frame
    (120, 120, 130),  # 5 disabled
    (200, 40, 40),    # 6 arrows
    (255, 225, 130),  # 7 soft-key band
]
IMAGES = [84, 1, 2, 67, 77]  # scene image table: index -> image resource id
BACKDROP, BACKGROUND = 62, 63  # tracks drawn by ScreenController icon 2 and GameCanvas.drawBackground

# Scene command offsets that SceneRenderer.drawFrame special-cases, by opcode (a command whose first
# argument lands on one gets a no-op rectangle before it).
SPECIAL = {
    0: {856, 2485, 107, 109, 241, 1068, 1092, 1090, 1638, 3302, 3300, 1375, 2179, 199, 1209, 204, 1199,
        320, 322, 324, 326, 1729, 1731, 1082, 2054, 2056, 3096, 3098, 2177, 3143},
    4: {62, 340, 336, 332, 328, 408, 436, 167, 159, 151, 143, 139},
    5: {2208, 1099, 1164, 2567, 2268, 1160, 2264, 1131, 2240, 1127, 2236, 1156, 2260, 2026, 2048, 163, 155, 147},
    6: {3151, 3156},
    7: {3078, 3073, 3068, 775, 750, 741, 736, 731},
    9: {126, 2274, 863, 2939, 2418, 180, 1180, 1290, 3131, 3145, 3137, 2075, 2379, 2017, 1084, 1070, 2026, 3100, 2187},
}
ANCHORS = {0: 2, 1: 2, 2: 1, 3: 1, 4: 1, 5: 1, 6: 2, 7: 2, 8: 1, 9: 2, 10: 1, 11: 2}


class Track:
    """One scene track: commands with their anchor points, triples and keyframes."""

    def __init__(self):
        self.commands = []  # (opcode, [(x, y, ox, oy)], [(format, value)])
        self.triples = []
        self.edges = []

    def add(self, op, points, args):
        self.commands.append((op, [p if len(p) == 4 else (p[0], p[1], 0, 0) for p in points], args))
        return self

    def rect(self, x1, y1, x2, y2, color):
        return self.add(0, [(x1, y1), (x2, y2)], [('B', color)])

    def layer(self, layer, x1, y1, x2, y2):
        return self.add(1, [(x1, y1), (x2, y2)], [('B', layer)])

    def icon(self, icon, x, y):
        return self.add(2, [(x, y)], [('B', icon)])

    def cell(self, cell, x, y, anchor=TOP | HCENTER):
        return self.add(4, [(x, y)], [('h', cell), ('h', anchor), ('h', 0)])

    def text_at(self, text, x, y, anchor=TOP | HCENTER):
        return self.add(5, [(x, y)], [('h', text), ('h', anchor), ('h', 0)])

    def text(self, text, x1, y1, x2, y2, style=1, anchor=TOP | HCENTER):
        return self.add(6, [(x1, y1), (x2, y2)], [('h', text), ('h', anchor), ('h', 0), ('b', style)])

    def label(self, cell, x1, y1, x2, y2, style=1, anchor=TOP | HCENTER):
        return self.add(7, [(x1, y1), (x2, y2)], [('h', cell), ('h', anchor), ('h', 0), ('b', style)])

    def tile(self, image, x1, y1, x2, y2, size=16):
        return self.add(9, [(x1, y1), (x2, y2)], [('B', image), ('B', 0), ('B', 0), ('B', size), ('B', size)])

    def nested(self, track, avail, x1, y1, x2, y2):
        return self.add(11, [(x1, y1), (x2, y2)], [('h', track), ('B', avail)])


class State:
    def __init__(self, sid, title=None, music=-1, cursor=True):
        self.sid = sid
        self.page = Track()
        self.items = []  # [id, unlock, event, value, action, target, flags, y]
        self.keys = []   # (key, item)
        self.timeout = None
        self.cursor = cursor
        self.music = music
        self.page.icon(2, 0, 0)
        if title is not None:
            self.title(title)
        self.row_y = 64

    def title(self, title):
        if isinstance(title, tuple):
            self.page.text(title[1], 4, 12, 236, 30)
        else:
            self.page.label(title, 4, 12, 236, 30)

    def item(self, event=-1, value=0, action=NONE, target=0, unlock=0, iid=-1, flags=0, y=0):
        self.items.append([iid, unlock, event, value, action, target, flags, y])
        return len(self.items) - 1

    def row(self, label, event=-1, value=0, action=NONE, target=0, unlock=0, iid=-1, value_text=None,
            strike=None, step=28, value_at=None):
        """A selectable row: label is a menu cell, or ('t', id) for a buildCommand text."""
        y = self.row_y
        self.row_y += step
        right = 210 if value_text is None else 150
        self.page.rect(30, y, 210, y + 22, 2)
        if isinstance(label, tuple):
            self.page.text(label[1], 30, y + 4, right, y + 22)
        else:
            self.page.label(label, 30, y + 4, right, y + 22)
        if value_text is not None:
            self.page.text(value_text, 150, y + 4, 210, y + 22)
        if value_at is not None:
            self.page.text_at(value_at, 150, y + 2)
        if strike is not None:
            self.page.nested(STRIKE, strike, 30, y, 210, y + 22)
        return self.item(event, value, action, target, unlock, iid, 0, y)

    def key(self, keys, event=-1, value=0, action=NONE, target=0):
        index = self.item(event, value, action, target, flags=KEY_ONLY)
        for k in keys:
            self.keys.append((k, index))
        return index

    def back(self, event=-1, action=POP, target=0):
        self.key([SOFT_RIGHT], event, 0, action, target)
        self.softkeys(310 if any(not it[6] & KEY_ONLY for it in self.items) else None, 311)

    def softkeys(self, left=None, right=None):
        self.page.rect(0, 298, 240, 320, 7)
        if left is not None:
            self.page.cell(left, 6, 302, TOP | LEFT_A)
        if right is not None:
            self.page.cell(right, 234, 302, TOP | RIGHT_A)

    def body(self, text, y1=48, y2=120):
        """A wrapped paragraph: a menu cell or ('t', id)."""
        self.page.rect(12, y1 - 4, 228, y2 + 4, 2)
        if isinstance(text, tuple):
            self.page.text(text[1], 16, y1, 224, y2, 0, TOP | HCENTER)
        else:
            self.page.label(text, 16, y1, 224, y2, 0, TOP | HCENTER)


# Shared tracks (indices fixed below): the cursor beside the selected row, which blinks while an
# activated item waits (avail 22), the strike drawn over a row that is not available, arrows.
CURSOR, CURSOR_MARKS, STRIKE, ARROW_LEFT, ARROW_RIGHT, ARROW_UP, ARROW_DOWN, CAR_PANEL = range(40, 48)


def shared_tracks():
    t = {}
    t[CURSOR] = Track().nested(CURSOR_MARKS, 22, 0, 0, 240, 22)
    t[CURSOR_MARKS] = Track().rect(20, 0, 28, 22, 3).rect(212, 0, 220, 22, 3).rect(30, 22, 210, 24, 3)
    t[STRIKE] = Track().rect(6, 10, 174, 12, 5)
    t[ARROW_LEFT] = Track().rect(6, 6, 12, 18, 6).rect(0, 9, 6, 15, 6)
    t[ARROW_RIGHT] = Track().rect(0, 6, 6, 18, 6).rect(6, 9, 12, 15, 6)
    t[ARROW_UP] = Track().rect(6, 0, 12, 6, 6).rect(0, 6, 18, 12, 6)
    t[ARROW_DOWN] = Track().rect(0, 0, 18, 6, 6).rect(6, 6, 12, 12, 6)
    t[CAR_PANEL] = Track().rect(0, 0, 240, 96, 2)
    t[BACKDROP] = Track().tile(0, 0, 0, 240, 320).rect(0, 0, 240, 40, 1).rect(0, 40, 240, 42, 4)
    t[BACKGROUND] = Track().rect(0, 0, 240, 320, 0)
    return t


# The car display moves with the car-list transitions 8-11: centre at progress 0 and 192, out to
# the left at 64, out to the right at 128 (Navigator transitions below).
CAR_KEYS = [(0, 0), (64, -180), (128, 180), (192, 0)]
TRANSITIONS = {8: (64, 0, 160), 9: (0, 64, 160), 10: (128, 192, 160), 11: (192, 128, 160)}


def car_display(st, price=None, y=52, scroll=True):
    """Car icon (icon 6) and name (text 114), keyframed; arrows while there is more than one."""
    p = st.page
    p.nested(CAR_PANEL, 0, 0, y, 240, y + 96)
    first = len(p.commands)
    p.icon(6, 104, y + 12)
    p.text(114, 20, y + 52, 220, y + 70)
    if price is not None:
        p.text(price, 20, y + 72, 220, y + 90)
    base = sum(ANCHORS[c[0]] for c in p.commands[:first]) * 4
    for anchor in (base, base + 4, base + 8):  # icon, name box left and right x
        start = [pt[0] for c in p.commands for pt in c[1]][anchor // 4]
        for progress, dx in CAR_KEYS:
            p.edges.append((anchor, 1, progress, start + dx))
    if scroll:
        p.nested(ARROW_LEFT, 23, 8, y + 36, 20, y + 54)
        p.nested(ARROW_RIGHT, 24, 220, y + 36, 232, y + 54)
        st.key([LEFT, 4], 21)
        st.key([RIGHT, 6], 20)
    st.row_y = y + 110


def confirm(sid, title, yes=None, extra=None, rows=None, back=POP, target=0):
    """A prompt whose question is text 63 (GameCanvas.getLabelFor): yes/no, or OK, or rows."""
    st = State(sid, title)
    st.body(('t', 63))
    if extra is not None:
        st.page.text(extra, 20, 130, 220, 148)
    st.row_y = 160
    if rows is not None:
        for label, kw in rows:
            st.row(label, **kw)
    elif yes is None:
        st.row(339, action=back, target=target)
    else:
        st.row(340, **yes)
        st.row(341, action=POP)
    st.back(action=back, target=target)
    return st


def states():
    s = []
    # 0 and 11: languages; 1: sound prompt; 2: title; 4 and 6: loading; 5: first-time page.
    for sid in (0, 11):
        st = State(sid, 312, music=0 if sid == 0 else -1)
        st.row_y = 100
        for lang in range(2):
            st.row(('t', 117 + lang), event=19, value=lang)
        if sid == 11:
            st.back()
        else:
            st.softkeys(310, None)
        s.append(st)
    st = State(1, 313)
    st.body(314, 80, 120)
    st.row_y = 150
    st.row(315, event=5, value=0)
    st.row(316, event=5, value=1)
    st.keys += [(SOFT_LEFT, 0), (SOFT_RIGHT, 1)]
    st.softkeys(315, 316)
    s.append(st)
    st = State(2, None, cursor=False)
    st.page.add(10, [(88, 120)], [('B', 3), ('B', 0), ('B', 0), ('B', 16), ('B', 16)])
    st.page.label(317, 0, 150, 240, 170)
    st.page.label(318, 0, 176, 240, 196)
    st.key([], action=SET, target=6)
    st.timeout = 1500
    s.append(st)
    for sid in (4, 6):
        st = State(sid, 319, music=0, cursor=False)
        st.page.text_at(67, 120, 150)
        s.append(st)
    st = State(5, 320, cursor=False)
    st.body(321, 56, 270)
    st.key([], event=9)
    st.timeout = 6000
    s.append(st)
    # 7 and 8: the main menu (8 while the layout is not loaded).
    for sid in (7, 8):
        st = State(sid, 322)
        st.row(323, action=PUSH, target=22, unlock=1, strike=1)
        st.row(324, event=10)
        st.row(325, action=PUSH, target=9)
        st.row(326, action=PUSH, target=10)
        st.row(327, action=PUSH, target=12)
        st.row(328, action=PUSH, target=13)
        st.row(329, action=PUSH, target=17)
        st.key([SOFT_RIGHT], action=PUSH, target=17)
        st.softkeys(310, 329)
        s.append(st)
    # 9: quick race, choose a car.
    st = State(9, 325)
    car_display(st)
    st.row(330, event=32)
    st.back()
    s.append(st)
    # 10: options.
    st = State(10, 326)
    st.row(331, event=16, value_text=1, iid=10)
    st.row(332, event=17, value_text=2)
    st.row(333, event=18, value_text=3)
    st.row(334, action=PUSH, target=11)
    st.row(335, action=PUSH, target=18)
    st.row(336, action=PUSH, target=16)
    st.back(event=9, action=NONE)
    s.append(st)
    # 12 help, 13 about: paged text (layers 4 and 3), arrows while a page is there (avail 18/19).
    for sid, title, layer in ((12, 327, 4), (13, 328, 3)):
        st = State(sid, title, cursor=False)
        st.page.rect(8, 46, 232, 276, 2)
        st.page.rect(0, 0, 0, 0, 4)  # sets the colour of the paged text, draws nothing
        st.page.layer(layer, 14, 50, 226, 272)
        st.page.nested(ARROW_UP, 18, 20, 280, 38, 292)
        st.page.nested(ARROW_DOWN, 19, 200, 280, 218, 292)
        st.page.text(65, 60, 280, 180, 296)
        st.key([UP, LEFT, 2, 4], 8)
        st.key([DOWN, RIGHT, 8, 6, FIRE, 5], 7)
        st.back()
        s.append(st)
    # 14-18, 26-28, 30, 32-34: prompts whose question is text 63 (GameCanvas.getLabelFor).
    s.append(confirm(14, 324, rows=[(337, dict(action=REPLACE, target=22)), (338, dict(event=13))]))
    s.append(confirm(15, 342, back=REPLACE, target=22))
    s.append(confirm(16, 336, yes=dict(event=14)))
    s.append(confirm(17, 329, yes=dict(event=15, action=SET, target=20)))
    s.append(confirm(18, 335, yes=dict(event=31)))
    st = State(20, None, cursor=False)
    st.page.label(329, 0, 150, 240, 170)
    s.append(st)
    # 22: career hub.
    st = State(22, 342)
    st.page.text_at(4, 232, 46, TOP | RIGHT_A)
    st.row(343, event=30)
    st.row(344, action=PUSH, target=23)
    st.row(345, action=PUSH, target=25, unlock=13, strike=7)
    st.row(346, action=PUSH, target=18)
    st.row(347, action=PUSH, target=40)
    st.back(event=9, action=NONE)
    s.append(st)
    # 23: garage; 24 choose the current car; 29 sell; 31 upgrades.
    st = State(23, 344)
    car_display(st, price=95, scroll=False)
    st.row(349, action=PUSH, target=24, unlock=14, strike=8)
    st.row(350, action=PUSH, target=31)
    st.row(351, action=PUSH, target=29, unlock=14, strike=8)
    st.page.nested(NOTE_ONE_CAR, 8, 0, 250, 240, 290)
    st.back(action=SET, target=22)
    s.append(st)
    st = State(24, 349)
    car_display(st)
    st.row(353, event=22)
    st.back()
    s.append(st)
    st = State(25, 345)
    car_display(st, price=5, y=60)
    st.page.text_at(4, 232, 46, TOP | RIGHT_A)
    st.row(355, event=11)
    st.back()
    s.append(st)
    s.append(confirm(26, 345, yes=dict(event=24), extra=5))
    s.append(confirm(27, 345, yes=dict(event=24), extra=5))
    s.append(confirm(28, 345, extra=4))
    st = State(29, 351)
    car_display(st, price=95)
    st.row(356, action=PUSH, target=30)
    st.back()
    s.append(st)
    s.append(confirm(30, 351, yes=dict(event=25), extra=95))
    st = State(31, 350)
    car_display(st)
    st.page.icon(8, 200, 44)
    for c in range(4):
        st.row(357 + c, event=27, value=c, action=EVENT, target=12, value_at=79 + c)
    st.back()
    s.append(st)
    s.append(confirm(32, 350, yes=dict(event=28), extra=83))
    s.append(confirm(33, 350, extra=83))
    s.append(confirm(34, 350))
    # 35: the career map of the three heats; 36-38 their stages; 39 a stage; 40 progress.
    st = State(35, 343)
    st.row_y = 70
    for heat in range(3):
        y = st.row_y
        st.row(('t', 123 + heat), event=6, value=36 + heat, unlock=(0, 17, 18)[heat], step=40)
        st.page.icon(11 + heat, 182, y - 4)
    st.back(action=SET, target=22)
    s.append(st)
    for heat in range(3):
        st = State(36 + heat, ('t', 123 + heat))
        st.page.text(7, 4, 44, 236, 60)
        st.row_y = 64
        for k in range(8):
            stage = heat * 8 + k
            st.row(('t', 10 + stage), event=33, value=stage, action=PUSH, target=39,
                   unlock=19 + stage, value_text=34 + stage, step=26)
        st.back(action=SET, target=35)
        s.append(st)
    st = State(39, ('t', 71))
    lines = [69, 70, 74, 75, 76, 77, 78, 122, 72]
    st.page.rect(8, 44, 232, 262, 2)
    st.page.text(68, 12, 46, 228, 80, 0)
    for i, text in enumerate(lines):
        st.page.text(text, 12, 82 + i * 16, 228, 98 + i * 16)
    st.page.text(73, 12, 228, 228, 260, 0)
    st.row_y = 266
    st.row(361, event=34)
    st.back()
    s.append(st)
    st = State(40, 347, cursor=False)
    st.page.rect(8, 44, 232, 290, 2)
    st.page.layer(1, 20, 50, 120, 150)
    for i, (cell, text) in enumerate(((362, 8), (363, 58), (364, 59), (365, 60), (366, 61), (367, 62))):
        st.page.cell(cell, 126, 52 + i * 18, TOP | LEFT_A)
        st.page.text_at(text, 228, 52 + i * 18, TOP | RIGHT_A)
    for heat in range(4):
        st.page.icon(11 + heat, 24 + heat * 50, 166)
    st.page.text(9, 14, 206, 226, 286, 0)
    st.back()
    s.append(st)
    # 46 prompts (event 29 shows the next), 47 one-time tips, 48 a heat trophy.
    st = State(46, 368)
    st.body(('t', 98), 56, 200)
    st.row_y = 230
    st.row(339, event=29)
    st.key([SOFT_RIGHT], event=29)
    st.softkeys(310, None)
    s.append(st)
    st = State(47, 369)
    st.body(('t', 99), 56, 200)
    st.row_y = 230
    st.row(339, action=POP)
    st.back()
    s.append(st)
    st = State(48, 370)
    st.page.icon(9, 70, 70)
    st.page.icon(10, 138, 70)
    st.body(('t', 129), 120, 200)
    st.row_y = 230
    st.row(339, event=35)
    st.key([SOFT_RIGHT], event=35)
    st.softkeys(310, None)
    s.append(st)
    return s


NOTE_ONE_CAR = 48


def build_scene(all_states):
    tracks = shared_tracks()
    tracks[NOTE_ONE_CAR] = Track().label(352, 0, 0, 240, 20)
    nav = {}
    free = iter([i for i in range(120) if i not in tracks])
    for st in all_states:
        page = next(free)
        for item in st.items:
            st.page.triples.append((item[7], 0, 0))
        st.page.triples += [(item, 1, key) for key, item in st.keys]
        if st.timeout:
            st.page.triples.append((st.timeout, 2, 0))
        tracks[page] = st.page
        nav[st.sid] = (page, CURSOR if st.cursor else -1, st.music, st.items)
    count = max(tracks) + 1
    return [tracks.get(i, Track()) for i in range(count)], nav


def scene_bytes(tracks):
    body = b''
    n = 0
    totals = [0, 0, 0, 0]  # commands, sprite shorts, edge shorts, triple shorts
    for t in tracks:
        commands = []
        for c in t.commands:
            while n + 1 in SPECIAL.get(c[0], ()):
                commands.append((0, [(0, 0, 0, 0)] * 2, [('B', 0)]))
                n += 2
            commands.append(c)
            n += 1 + len(c[2])
        points = [p for c in commands for p in c[1]]
        # Keyframe targets count anchors of this track; no-ops shift them.
        edges = []
        for target, kind, end, value in t.edges:
            edges.append((remap(t, commands, target), kind, end, value))
        body += struct.pack('>bb', len(commands), len(t.triples))
        for target, kind, key in t.triples:
            body += struct.pack('>hbb', target, kind, key)
        body += struct.pack('>b', len(points))
        for x, y, ox, oy in points:
            body += struct.pack('>hhBB', x, y, ox, oy)
        body += struct.pack('>h', len(edges))
        for target, kind, end, value in edges:
            body += struct.pack('>hbhh', target, kind, end, value)
        for op, _, args in commands:
            body += struct.pack('>b', op)
            for fmt, value in args:
                body += struct.pack('>' + fmt, value)
        totals[0] += sum(1 + len(a) for _, _, a in commands)
        totals[1] += len(points) * 4
        totals[2] += len(edges) * 3
        totals[3] += len(t.triples) * 3
        assert len(commands) < 128 and len(points) < 128 and len(t.triples) < 128
    head = struct.pack('>bb', len(tracks), len(PALETTE))
    for rgb in PALETTE:
        head += bytes(rgb)
    head += struct.pack('>b', len(IMAGES)) + b''.join(struct.pack('>h', i) for i in IMAGES)
    head += struct.pack('>hhhh', *totals)
    return head + body


def remap(track, commands, target):
    """Maps a sprite-block index of the written commands past any inserted no-ops."""
    anchor, part = divmod(target, 4)
    seen = 0
    pos = 0
    originals = iter(track.commands)
    current = next(originals, None)
    for c in commands:
        if c is current:
            if seen <= anchor < seen + ANCHORS[c[0]]:
                return (pos + anchor - seen) * 4 + part
            seen += ANCHORS[c[0]]
            current = next(originals, None)
        pos += ANCHORS[c[0]]
    raise ValueError('keyframe target outside its track')


def nav_bytes(nav):
    out = struct.pack('>b', max(TRANSITIONS) + 1)
    for t in range(max(TRANSITIONS) + 1):
        out += struct.pack('>BBh', *TRANSITIONS.get(t, (0, 0, 1)))
    count = max(nav) + 1
    out += struct.pack('>h', count)
    for sid in range(count):
        page, cursor, music, items = nav.get(sid, (-1, -1, -1, []))
        out += struct.pack('>hhhb', page, cursor, music, len(items))
        for iid, unlock, event, value, action, target, flags, _ in items:
            out += struct.pack('>hhhhbhb', iid, unlock, event, value, action, target, flags)
    return out


def build(res):
    tracks, nav = build_scene(states())
    res.write(76, scene_bytes(tracks))
    res.write(69, nav_bytes(nav))
