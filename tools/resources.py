#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources: placeholder art (each image one flat
colour, sized so the layout shows) and the fighters' move data.  Run from the project's root.

Formats, as the game's readers take them:
  sheet       SpriteSheet.read: flags 0x280000 (per-frame sizes, short lengths), bit shift 4,
              one palette (entry 0 transparent), run-length pixels: a byte is a palette index in
              the low five bits and a run (0 one pixel, n n + 1 pixels) in the high three.
  pack (...P) SpriteSheet.openPack: a count byte, 7-bit variable-length sizes, then the PNGs.
  anim.bin    GameCanvas.readAnimEntry, one entry per anim ID.  A module is {image, dx, dy, w, h};
              every frame here places module f once; 12 box shorts a frame: body box and attack
              box {x, y, w, h} from the feet in a fighter facing right, then four zeros.
  TILESET1.pak  GameCanvas.openPak/loadPakImage: backgrounds 1 menu, 2 select, 3..6 stages.
  HuaShanCommondefIndex.bin  ResourceReader.readShortRows: a row per action: action id,
              animation, then (next action, trigger) pairs, the first whose trigger holds wins.
  HuaShanCommontrigger.bin   readShortVolume: a trigger is a list of {kind, value} conditions
              that must all hold (kinds as in Fighter: 1 pressed key, 2 held, 3 double tap,
              4 not held, 5 on ground, 6 in air, 7 action frame at least, 8 energy at least,
              9 hidden super ready, 10 opponent within, 11 stun over, 12 round live,
              13 no projectile on screen).  Keys are 0..9, mirrored when the fighter faces left.
  HuaShanCommondata.bin      readShortVolumeQuiet: per action row its events {frame, command,
              args...} (commands as in Fighter.runEvent).
"""
import os
import struct
import zlib

OUT = os.path.join("src", "main", "resources")


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + bytes([rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255]) * w
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h, 9)) + chunk(b"IEND", b""))


def argb4444(rgb):
    return 0xF000 | (rgb >> 20 & 15) << 8 | (rgb >> 12 & 15) << 4 | (rgb >> 4 & 15)


def write(name, data):
    with open(os.path.join(OUT, name.lstrip("/")), "wb") as f:
        f.write(data)


def sheet(name, frames, pack=None):
    """frames: (w, h, dx, dy, rgb).  Writes the sheet and, when named, its pack of PNGs."""
    colours = sorted(set(f[4] for f in frames))
    pixels, lengths = b"", []
    for w, h, _, _, rgb in frames:
        index, n, data = colours.index(rgb) + 1, w * h, b""
        while n > 0:
            run = min(n, 8)
            data += bytes([(run - 1) << 5 | index])
            n -= run
        pixels += data
        lengths.append(len(data))
    out = struct.pack(">iBiBB", 0x280000, 5, len(pixels), 1, len(colours) + 1)
    out += struct.pack(">H", 0xF0F) + b"".join(struct.pack(">H", argb4444(c)) for c in colours)
    out += pixels + struct.pack(">H", len(frames)) + b"".join(bytes([f[0], f[1]]) for f in frames)
    write(name, out + b"".join(struct.pack(">h", n) for n in lengths))
    if pack:
        images = [png(w, h, rgb) for w, h, _, _, rgb in frames]
        sizes = b""
        for image in images:
            n = len(image)
            while True:
                sizes += bytes([(n & 127) | (128 if n > 127 else 0)])
                n >>= 7
                if not n:
                    break
        write(pack, bytes([len(images)]) + sizes + b"".join(images))


anim_entries = b""


def anim(anim_id, frames, anims, boxes=None):
    """anims: lists of (frame, delay); boxes: 12 shorts a frame (IDs 16 and up)."""
    global anim_entries
    out = struct.pack(">BH", anim_id, len(frames))
    out += b"".join(struct.pack(">5h", i, dx, dy, w, h) for i, (w, h, dx, dy, _) in enumerate(frames))
    out += bytes([len(frames)]) + bytes([1] * len(frames))
    out += b"".join(struct.pack(">4h", i, 0, 0, 0) for i in range(len(frames)))
    out += b"".join(struct.pack(">12h", *(boxes[i] if boxes else [0] * 12)) for i in range(len(frames)))
    steps = [s for a in anims for s in a]
    out += bytes([len(anims)]) + bytes(len(a) for a in anims)
    out += bytes(f for f, _ in steps) + bytes(d for _, d in steps) + bytes(2 * len(steps))
    anim_entries += out


def blank(count):
    return [(1, 1, 0, 0, 0)] * count


def screen(x, y, w, h, rgb, at=(88, 104)):
    """A frame that lands at screen x, y when drawn at the point at."""
    return (w, h, x - at[0], y - at[1], rgb)


def ui(anim_id, name, pack, placed, anims, count):
    frames = blank(count)
    for f, frame in placed.items():
        frames[f] = frame
    sheet(name, frames, pack)
    anim(anim_id, frames, anims)


os.makedirs(OUT, exist_ok=True)

# 0 logo, 1 main menu (both decoded with prepare).
logo = [(120, 40, -60, -20, 0xC8A040)]
sheet("/BJAlogo", logo)
anim(0, logo, [[(0, 10)], [(0, 20)]])
menu = [screen(48, 160, 80, 18, 0x3050A0 + 0x101010 * i) for i in range(9)] + [
    screen(18, 20, 140, 40, 0xA03020), screen(0, 60, 40, 14, 0xD0D0E0), screen(40, 70, 96, 80, 0x604030)
] + blank(7) + [screen(8, 152, 160, 30, 0x202840)]
sheet("/mainmenu", menu)
anim(1, menu, [[(9, 5)], [(10, 5)], [(11, 5)]])

# 2 arrows, dialogs and other UI.
ui(2, "/arrow", "/arrowP", dict(
    [(0, screen(8, 58, 160, 40, 0x303060, (88, 75))), (1, screen(33, 50, 110, 100, 0x283048, (88, 125))),
     (2, screen(33, 30, 110, 150, 0x283048)), (29, screen(20, 30, 136, 148, 0x202838)),
     (37, screen(20, 198, 60, 10, 0x405080, (20, 223))), (38, screen(161, 198, 15, 10, 0x405080, (161, 223))),
     (43, screen(0, 0, 176, 10, 0x405080, (0, 25))), (44, screen(0, 10, 20, 4, 0x6070A0, (0, 25))),
     (75, screen(28, 60, 120, 80, 0x303060)), (45, screen(60, 95, 8, 8, 0xF0E040, (68, 162))),
     (46, screen(68, 100, 40, 40, 0x283048)), (47, screen(53, 70, 70, 100, 0x283048)),
     (48, screen(68, 100, 40, 40, 0x283048)), (49, screen(53, 60, 70, 120, 0x283048)),
     (50, screen(6, 158, 10, 20, 0xF0E040)), (52, (6, 6, -3, -3, 0xF0F0A0)), (53, (10, 10, -5, -5, 0xF0F0A0)),
     (54, screen(36, 58, 8, 8, 0xF0E040, (88, 125))), (55, screen(22, 36, 6, 21, 0xF0E040)),
     (56, screen(10, 44, 20, 36, 0x405080, (0, 0)))]
    + [(17 + k, screen(40, 56 + 23 * k, 96, 18, 0x506090, (88, 125))) for k in range(4)]
    + [(21 + k, screen(40, 36 + 23 * k, 96, 18, 0x506090)) for k in range(6)]),
    [[(0, 5)], [(45, 5)], [(45, 5)], [(46, 2), (47, 2)], [(48, 2), (49, 2)], [(50, 5)], [(45, 5)],
     [(52, 2), (53, 2)], [(54, 5)], [(55, 5)], [(56, 5)]], 76)

# 3 settings, help and credits: a value is wider the higher it is.
ui(3, "/option", "/optionP", dict(
    [(2, screen(8, 10, 160, 170, 0x202838)), (1, screen(24, 36, 70, 137, 0x304058)),
     (6, screen(110, 65, 36, 21, 0x40A040)), (7, screen(110, 65, 12, 21, 0xA04040)),
     (8, screen(110, 94, 36, 21, 0x40A040)), (9, screen(110, 94, 12, 21, 0xA04040)),
     (13, screen(110, 152, 36, 21, 0x40A040)), (14, screen(110, 152, 12, 21, 0xA04040))]
    + [(3 + k, screen(100, 36, 16 * (k + 1), 21, 0x4080C0)) for k in range(3)]
    + [(10 + k, screen(100, 123, 16 * (k + 1), 21, 0x4080C0)) for k in range(3)]), [], 28)

# 4 character select and VS screen.
ui(4, "/Deciding", "/DecidingP", dict(
    [(0, screen(0, 0, 176, 12, 0x402020)), (64, screen(0, 196, 176, 12, 0x402020)),
     (17, screen(10, 36, 156, 3, 0x301818, (0, 0))), (24, screen(68, 84, 40, 40, 0xE0C040)),
     (18, screen(0, 12, 176, 2, 0x806040)), (19, screen(22, 12, 18, 24, 0x40C0F0, (88, 104))),
     (20, screen(0, 90, 176, 28, 0x402020)), (21, screen(0, 60, 176, 88, 0x402020)),
     (22, screen(22, 12, 18, 4, 0xF0E040)), (23, screen(22, 32, 18, 4, 0xF0E040)), (25, screen(22, 12, 18, 24, 0xF04040))]
    + [(6 + i, screen(35, 44 + 14 * i, 53, 8, 0xE08020, (0, 0))) for i in range(3)]
    + [(10 + k, screen(22 + 19 * k, 14, 18, 20, 0x806060, (0, 0))) for k in range(7)]
    + [(48 + c, (50, 50, 0, 0, 0x6040A0 + 0x200000 * (c % 3) + 0x2000 * c)) for c in range(6)]),
    [[(18, 5)], [(19, 5)], [(18, 5)], [(20, 2), (21, 3)], [(22, 5)], [(23, 5)], [(25, 5)]], 65)

# 5 colour select: three option rows, a panel, and two highlights.
ui(5, "/selectcolor", "/selectcolorP", dict(
    [(k, screen(20, 40 + 30 * k, 136, 24, 0xF0E0A0, (0, 0))) for k in range(3)]
    + [(3, screen(16, 36, 4, 92, 0xF0E040, (0, 0))), (4, screen(16, 36, 144, 92, 0x302030, (0, 0))),
       (5, screen(156, 36, 4, 92, 0xF0E040, (0, 0)))]), [[(3, 5)], [(5, 5)]], 6)

# 6 battle HUD: digits, bars, portraits, banners 0..8 and the combo label (19).
hud = dict(
    [(10, screen(0, 40, 176, 20, 0x181818)), (11, screen(0, 190, 176, 18, 0x181818)),
     (12, screen(5, 45, 70, 10, 0xE0D040)), (13, screen(101, 45, 70, 10, 0xE0D040)),
     (139, screen(5, 45, 70, 10, 0xC03020)), (140, screen(101, 45, 70, 10, 0xC03020)),
     (14, screen(27, 193, 58, 12, 0x3080F0)), (15, screen(91, 193, 58, 12, 0x3080F0)),
     (16, screen(60, 57, 6, 6, 0xF0F0F0)), (17, screen(110, 57, 6, 6, 0xF0F0F0)),
     (137, screen(78, 40, 20, 4, 0x808080)), (138, screen(10, 128, 68, 12, 0xF0E040)), (50, (30, 10, -15, -5, 0xF0A020))]
    + [(d, (8, 12, 0, 0, 0xF0F0F0)) for d in range(10)] + [(19 + d, (10, 14, 0, 0, 0xF0A020)) for d in range(10)]
    + [(31 + d, (6, 10, 0, 0, 0x80C0F0)) for d in range(4)] + [(40 + b, (120, 24, -60, -12, 0xC04020)) for b in range(9)]
    + [(56 + c, screen(10, 64, 68, 64, 0x6040A0 + 0x2000 * c)) for c in range(6)]
    + [(125 + c, screen(2, 20, 22, 20, 0x6040A0 + 0x2000 * c)) for c in range(6)]
    + [(131 + c, screen(152, 20, 22, 20, 0x6040A0 + 0x2000 * c)) for c in range(6)])
ui(6, "/interface", "/interfaceP", hud, [[(40 + b, 15)] for b in range(9)] + [[(49, 5)]] * 10 + [[(50, 5)]], 141)

# 7 tutorial key icons, one per lesson.
ui(7, "/teach", "/teachP", dict((k, (24, 24, 140, 150, 0x40A0E0)) for k in range(11)),
   [[(k, 5)] for k in range(11)], 11)

# 22 effects: hit effects 0..2 by strength, 4 the spark on the one hit.
effects = [(12, 12, -6, -6, 0xF0F0F0), (18, 18, -9, -9, 0xF0E080), (26, 26, -13, -13, 0xF0C040),
           (8, 8, -4, -4, 0xF08040), (4, 4, -2, -2, 0xF0F0F0), (176, 40, 0, 0, 0x402060)]
sheet("/effect", effects, "/effectP")
anim(22, effects, [[(0, 2), (0, 2)], [(1, 2), (1, 2)], [(2, 3), (2, 3)], [(3, 2)], [(3, 2), (4, 2)], [(5, 5)], [(5, 5)]])

# 23..29 select portraits (select, VS left, VS right), 30..35 colour previews.
CHARACTERS = ["shaolin", "wudang", "emei", "mingjiao", "gaibang", "wudu"]
COLOURS = [0xC08020, 0x4080C0, 0xC04080, 0xC02020, 0x808040, 0x40A060]
PORTRAIT_IDS = {"emei": 23, "gaibang": 24, "mingjiao": 25, "shaolin": 26, "wudang": 27, "wudu": 28, "random": 29}
for name, anim_id in PORTRAIT_IDS.items():
    rgb = COLOURS[CHARACTERS.index(name)] if name in CHARACTERS else 0x808080
    frames = [(56, 120, -56, -120, rgb), (80, 120, -40, -60, rgb), (80, 120, -40, -120, rgb)]
    sheet("/selectplayer_" + name, frames, "/selectplayer_" + name + "P")
    anim(anim_id, frames, [])
for c, path in enumerate(["/SelectColor_shaolin", "/SelectColor_Wudang", "/SelectColor_Emei", "/SelectColor_mingjiao",
                          "/SelectColor_Gaibang", "/SelectColor_Wudu"]):
    frames = [(40, 70, -20, -50, COLOURS[c])]
    sheet(path, frames, path + "P")
    anim(30 + c, frames, [[(0, 5)]])

# 16..21 fighters: the body frames with their boxes, projectiles and parts.
BODY = [(24, 52, 0), (26, 50, 0), (24, 40, 6), (44, 48, 0), (40, 40, 6), (26, 48, 0), (52, 14, 0), (24, 60, 0),
        (48, 50, 0), (96, 56, 0), (16, 12, 0), (24, 24, 0), (40, 60, 0), (30, 52, 0)]
ATTACKS = {3: (8, -40, 30, 20), 4: (6, -40, 30, 24), 8: (10, -40, 34, 24), 9: (-40, -56, 90, 56)}
FIGHTER_ANIMS = [[(0, 4)], [(1, 2), (0, 2)], [(2, 4)], [(3, 8)], [(4, 8)], [(5, 4)], [(6, 8)], [(7, 5), (0, 5)],
                 [(7, 6)], [(8, 6)], [(9, 4), (8, 4)], [(10, 100)], [(11, 3)], [(12, 6)], [(13, 6)]]
for c, (path, pack, mad) in enumerate(zip(
        ["/ShaoLin", "/WuDang", "/EMei", "/MingJiao", "/GaiBang", "/WuDu"],
        ["/ShaolinP", "/WudangP", "/EmeiP", "/MingJiaoP", "/GaiBangP", "/WuduP"],
        ["/Shaolin_Mad", "/Wudang_Mad", "/Emei_Mad", "/Mingjiao_Mad", "/Gaibang_Mad", "/Wudu_Mad"])):
    frames, boxes = [], []
    for f, (w, h, lift) in enumerate(BODY):
        projectile = f in (10, 11, 12)
        frames.append((w, h, -w // 2 if projectile else -12, -h // 2 if projectile else -h - lift, COLOURS[c]))
        body = [0] * 4 if projectile else [-10, -h - lift, 20, h]
        boxes.append(body + list(ATTACKS.get(f, (0, 0, 0, 0))) + [0] * 4)
    sheet(path, frames, pack)
    sheet(mad, [f[:4] + (0x800000 | f[4] >> 1,) for f in frames])
    anim(16 + c, frames, FIGHTER_ANIMS, boxes)

write("/anim.bin", anim_entries)

# Backgrounds as PNGs split into header, frame and trailer.
pak_entries = []
for w, h, rgb in [(1, 1, 0), (176, 208, 0x102040), (88, 208, 0x301010), (176, 150, 0x203020),
                  (176, 150, 0x302818), (176, 150, 0x182830), (176, 150, 0x281830)]:
    image = png(w, h, rgb)
    header, frame, trailer = image[:33], image[33:-12], image[-12:]
    pak_entries.append(struct.pack("<3H", len(header), len(trailer), len(frame)) + header + trailer
                       + struct.pack("<H", 1) + frame)
offsets, at = b"", 0
for entry in pak_entries:
    offsets += struct.pack("<I", at)
    at += len(entry)
write("/TILESET1.pak", struct.pack("<H", len(pak_entries)) + offsets + b"".join(pak_entries))
write("/exit", png(176, 208, 0x102040))

# Move data, shared by the six fighters.
KEY, HELD, TAP, NOT_HELD, GROUND, AIR, FRAME, ENERGY, SUPER, NEAR, STUN_OVER, LIVE, NO_SHOT = range(1, 14)
VEL, GRAVITY, ATTACK, SHOT, PART, COST, FREEZE, FLASH, SHAKE, FLICKER, TYPE, FLAG = range(1, 13)
GRAB, CARRY, THROW = 216, 220, 224
triggers = []


def when(*conditions):
    triggers.append(conditions)
    return len(triggers) - 1


def hit(damage, stun, push, effect, knock=0, freeze=2):
    # damage, stun, push back, hit effect animation, energy for both, knock-down, hit-stop
    return [damage, stun, push, effect, 30, knock, freeze]


LEVEL = 250
SUPER_MOVE = (4900, when((KEY, 8), (SUPER, 0), (GROUND, 0)))
SPECIAL_KEYS = [(4100, ((KEY, 9), (ENERGY, LEVEL), (NO_SHOT, 0))), (4200, ((KEY, 7), (ENERGY, LEVEL)))]
SPECIALS = [(move, when(*conditions)) for move, conditions in SPECIAL_KEYS]
THROWS = [(500, when((TAP, 6), (NEAR, 36), (GROUND, 0))), (500, when((TAP, 4), (NEAR, 36), (GROUND, 0)))]
GROUND_MOVES = [SUPER_MOVE] + SPECIALS + THROWS + [
    (1000, when((KEY, 5))), (41, when((KEY, 3))), (42, when((KEY, 1))), (40, when((KEY, 2))),
    (10, when((HELD, 6))), (11, when((HELD, 4)))]
AIR_MOVES = [(1200, when((KEY, 5), (AIR, 0))), (1250, when((KEY, 8), (AIR, 0))), (0, when((GROUND, 0), (FRAME, 2)))]
FALL = [(0, when((GROUND, 0), (FRAME, 1)))]
JUMP = [[0, VEL, 0, -12]]
# action: (animation, transitions, events)
ACTIONS = {
    0: (0, GROUND_MOVES, [[0, VEL, 0, 0]]),
    10: (1, GROUND_MOVES[:-2] + [(0, when((NOT_HELD, 6)))], [[0, VEL, 4, 0]]),
    11: (1, GROUND_MOVES[:-2] + [(0, when((NOT_HELD, 4)))], [[0, VEL, -3, 0]]),
    40: (2, AIR_MOVES, JUMP),
    41: (2, AIR_MOVES, [[0, VEL, 4, -12]]),
    42: (2, AIR_MOVES, [[0, VEL, -4, -12]]),
    45: (2, FALL, []),
    190: (8, [(0, when((FRAME, 10)))], [[0, VEL, 0, 0], [0, FLAG, 40, 0]]),
    180: (7, [], [[0, VEL, 0, 0]]),
    1000: (3, [(1010, when((KEY, 5), (FRAME, 3))), (0, when((FRAME, 8)))], [[0, VEL, 0, 0], [2, ATTACK] + hit(5, 10, 4, 0)]),
    1010: (3, [(1020, when((KEY, 5), (FRAME, 3))), (0, when((FRAME, 8)))], [[0, VEL, 0, 0], [2, ATTACK] + hit(5, 10, 4, 0)]),
    1020: (9, [(move, when(*conditions + ((FRAME, 4),))) for move, conditions in SPECIAL_KEYS] + [(0, when((FRAME, 9)))], [[0, VEL, 2, 0], [3, ATTACK] + hit(8, 12, 8, 1, 1), [4, VEL, 0, 0]]),
    1200: (4, FALL, [[1, ATTACK] + hit(6, 6, 4, 0)]),
    1250: (4, [(1251, when((KEY, 8), (FRAME, 4))), (45, when((FRAME, 8)))],
           [[0, VEL, 0, 0], [0, GRAVITY, 0], [1, ATTACK] + hit(4, 8, 0, 0)]),
    1251: (4, [(1252, when((KEY, 8), (FRAME, 6))), (45, when((FRAME, 14)))],
           [[0, VEL, 0, 0], [0, GRAVITY, 0], [2, ATTACK] + hit(4, 8, 0, 0)]),
    1252: (4, [(1255, when((KEY, 8), (FRAME, 6))), (45, when((FRAME, 14)))],
           [[0, VEL, 0, 0], [0, GRAVITY, 0], [2, ATTACK] + hit(4, 8, 0, 1)]),
    1255: (4, [(0, when((GROUND, 0), (FRAME, 14)))], [[0, VEL, 0, 10], [1, ATTACK] + hit(8, 10, 8, 2, 1), [1, SHAKE, 4, 3]]),
    4100: (9, [(4200, when((KEY, 7), (ENERGY, LEVEL), (FRAME, 8))), (0, when((FRAME, 20)))],
           [[0, VEL, 0, 0], [0, COST, LEVEL], [0, FLASH, 2, 0, 248, 248, 248],
            [4, SHOT, 11, 12, 20, -30, 8, 0, 0, 0, 30, 16, 12, 1, 0] + hit(12, 10, 10, 2, 1)]),
    4200: (9, [(0, when((FRAME, 12)))],
           [[0, VEL, 0, 0], [0, COST, LEVEL], [0, PART, 13, 0, 0, 0, -1, -2, -1, 1, 0, 1, 0, 0, 0, 0],
            [2, VEL, 6, 0], [3, ATTACK] + hit(6, 8, 2, 1), [6, ATTACK] + hit(6, 10, 10, 2, 1), [8, VEL, 0, 0]]),
    4900: (10, [(0, when((FRAME, 24)))],
           [[0, VEL, 0, 0], [0, FLAG, 40, 1], [0, FREEZE, 4], [0, FLICKER], [0, FLASH, 3, 1, 40, 0, 60],
            [4, ATTACK] + hit(8, 10, 0, 2), [8, ATTACK] + hit(8, 10, 0, 2), [12, ATTACK] + hit(8, 10, 0, 2),
            [16, ATTACK] + hit(8, 12, 14, 2, 1, 4), [16, SHAKE, 6, 4]]),
    500: (14, [(0, when((FRAME, 12)))],
          [[0, VEL, 0, 0], [0, GRAB, 20, 0, 10], [4, CARRY, -4, -30], [8, THROW] + hit(12, 0, 24, 2, 1)]),
    300: (5, [SUPER_MOVE, (0, when((STUN_OVER, 0), (GROUND, 0)))], [[0, TYPE, 20], [0, VEL, 0, 0]]),
    310: (5, [], [[0, TYPE, 20]]),
    320: (6, [(0, when((FRAME, 14), (GROUND, 0), (LIVE, 0)))], [[0, TYPE, 20], [0, VEL, -3, -6]]),
}

out = struct.pack(">H", len(ACTIONS))
for action, (animation, transitions, _) in ACTIONS.items():
    out += struct.pack(">BhhB", 3 + 2 * len(transitions), action, animation, len(transitions))
    out += b"".join(struct.pack(">hB", nxt, trig) for nxt, trig in transitions)
write("/HuaShanCommondefIndex.bin", out)


def volume(lists):
    out = struct.pack(">H", len(lists))
    for items in lists:
        out += bytes([len(items)])
        out += b"".join(struct.pack(">H%dh" % len(item), len(item), *item) for item in items)
    return out


write("/HuaShanCommontrigger.bin", volume(triggers))
write("/HuaShanCommondata.bin", volume([events for _, _, events in ACTIONS.values()]))
