#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources (run from anywhere).

Packs /0 /1 /2 /4 /6 /7 /8, the keypad and the tutorial PNGs. Layouts follow the reads in
ResourceLoader.java, Sprite.java and GameCanvas.java.
All art is blank: boxes of one colour. All sounds are short silent WAVs.
"""
import io, os, struct, wave, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def u8(*v): return bytes(x & 0xFF for x in v)
def s16(*v): return b''.join(struct.pack('>H', x & 0xFFFF) for x in v)
def s32(*v): return b''.join(struct.pack('>i', x) for x in v)
def rgb(c): return u8(c >> 16, c >> 8, c)


def pack(entries):
    """int count; int offsets[count+1] from the start of the data area; data."""
    offs, pos = [], 0
    for e in entries:
        offs.append(pos)
        pos += len(e)
    offs.append(pos)
    return s32(len(entries), *offs) + b''.join(entries)


def png(w, h, colour, alpha=255):
    """A w x h RGBA PNG filled with one colour."""
    row = b'\0' + (rgb(colour) + u8(alpha)) * w
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def wav():
    """0.1 s of silence, 16-bit mono 8000 Hz PCM."""
    b = io.BytesIO()
    with wave.open(b, 'wb') as w:
        w.setnchannels(1); w.setsampwidth(2); w.setframerate(8000)
        w.writeframes(b'\0\0' * 800)
    return b.getvalue()


# ---- /0: 0,1 unused; 2-4 font glyph maps; 5 upgrade items ----
def font_map():
    codes = list(range(32, 127))           # glyph i = code 32 + i
    return s16(len(codes), 255, 1, 3, 14, 4) + s16(*codes)   # metrics: spacing, gap, height, space


def upgrades():
    e = u8(2, 2, 2, 2)                     # rowCounts (x10): each delta point is 2 % of a stat
    for i in range(5):                     # item name text 410+i; level names 415..421
        e += s16(410 + i) + u8(7) + s16(415)
        for lv in range(1, 7):             # +lv on axis i%4; cost 2000*lv*(i+1), except level 6:
            cost = 2000 * lv * (i + 1) if lv < 6 else 1     # cost 1, only won (unlockRewards)
            e += s16(415 + lv) + s32(cost) + s16(lv << (4 * (i % 4)))
    return e


P0 = pack([b'', b'', font_map(), font_map(), font_map(), upgrades()])


# ---- /1: one entry per area: 4 event records, track header, one scene ----
SEGS = 100                                 # a segment is 512 track units (about 10 m)


def seg_word(i):
    """dirWord: bits 11-15 signed curve, bits 6-10 signed slope, bits 0-5 frame."""
    x = 4 if 10 <= i < 28 else -4 if 60 <= i < 78 else 0      # a right and a left curve
    y = 3 if 40 <= i < 50 else -3 if 50 <= i < 60 else 0      # a rise and a descent
    return ((x & 31) << 11) | ((y & 31) << 6)


def area(a):
    e = u8(4)
    for ev, mode in enumerate((0, 2, 3, 1)):            # race, tricks, time trial, duel
        e += u8(mode) + s16(1, 3, 5)                    # thresholds for places 2, 1, 0
        e += u8(0) + s16(0) + u8(5 + a + ev, 10 * (a + 1) + 2 * ev)   # scene 0, prize, difficulty
        e += rgb(0x40A0FF) + u8(0x2E) * 32 + u8(0)      # wireframe RGB, profile, levelInfo[11]
    e += u8(0, 19, 0, 0, 0, 0, 0, 64, 0)                # strip image 19, no backdropSprite, period 64
    e += rgb(0x6090E0) + rgb(0x408040) + rgb(0x306030) + rgb(0xA0B0C0) + s16(4000)
    e += rgb(0x808080) + u8(1, 20, 21)                  # floor texture pair 0 = /7 images 20, 21
    e += (rgb(0) + u8(0, 255, 255)) * 2                 # pairs 1, 2 unused
    e += s16(1000, 0, 0) + u8(0) * 9                    # fade range
    e += s16(600, 0) + rgb(0xFFFFFF) + rgb(0x202020)    # arenaWidth, tileHeight
    e += u8(0x11, 0) + rgb(0) + u8(0, 0, 0) + u8(255)   # 1 layer, mask 1; no transparent index
    e += rgb(0x505050) + rgb(0xE0E0E0) + rgb(0xC00000) + rgb(0xE0E0E0) + rgb(0xFFFFFF)
    e += s16(1, 0, 0) + u8(0) * 6 + s16(0, 0) + u8(0) * 3   # mapHeight 1
    e += u8(0)                                          # no palette entries
    e += s16(1) + u8(255, 255, 255, 255) + s16(0, 0) + u8(0)  # one empty sprite record
    e += u8(0)                                          # no actions
    e += s16(1) + u8(0) + s16(2) + u8(0) + rgb(0xFF8000) + u8(1) + s16(700, 0, 100, 300)
    e += s16(1) + u8(0, 0) + rgb(0x505050) * 2 + rgb(0x606060) * 2 + rgb(0xFFFFFF) * 2
    e += rgb(0x408040) + s16(0) + u8(0, 0)              # one region, groupByte 0, no links
    e += s16(0) + u8(0)                                 # no tile items
    e += s16(SEGS)
    e += b''.join(s16(seg_word(i)) + u8(0) for i in range(SEGS))
    e += b''.join(s16(0, 0x3000 if i in (30, 85) else 0) for i in range(SEGS))  # entity 0 here
    e += s16(*([0] * SEGS))                             # groupFlags: region 0
    return e


P1 = pack([area(a) for a in range(5)])

# ---- /2: text blocks 0 menu, 1 in-game, 2 boot; ids 0..436 ----
# Block 0 is read by the menu screens (title, menu, options, help, credits, career map, garage,
# championship, reward, race loading screen); block 1 by the race, tutorial, pause and results
# screens; block 2 by the boot screens (language, "sound on?", the loading label). Ids the code
# reads without showing what they say stay 'T<id>'.
COMMON = {86: '$'}
COMMON.update({99 + i: 'Rider %d' % (i + 1) for i in range(7)})     # rider names (GameData.nameTable)
MENU = {0: 'Press any key',
        # main menu labels (GameData.optionTypes) and ticker lines (optionTextIds)
        1: 'Continue', 2: 'Quick race', 3: 'Career', 4: 'Championship', 5: 'More games',
        6: 'Options', 7: 'Help', 8: 'Credits', 9: 'Exit',
        10: 'Go on with your career', 11: 'Start a career', 12: 'Ride one race',
        13: 'Ride a championship', 14: 'More games', 15: 'Sound, vibration, units',
        16: 'How to play', 17: 'Who made the game', 18: 'Leave the game',
        # options (optionsMenuTextIds, on/off, units)
        22: 'Sound: ', 24: 'Vibration: ', 25: 'Units: ', 27: 'Reset progress', 30: 'Off', 34: 'On',
        82: 'km/h', 83: 'mph',
        # career map: difficulty (getCarType), headings, area card, event card
        35: 'Easy', 36: 'Medium', 37: 'Hard', 38: 'Done: ', 39: 'Choose an area',
        40: 'Choose an event', 45: 'Area:', 47: 'Price:', 48: 'Level:', 49: 'Prize:',
        50: 'Locked', 51: 'Unlocked',
        52: 'Race', 53: 'Duel', 54: 'Takedown', 55: 'Time trial', 56: 'Tricks',   # 52 + mode
        # garage: bike menu, stats and their units, part rows, soft keys
        41: 'Choose your bike', 42: 'Race', 43: 'Upgrade', 44: 'Map', 81: 'Bike 1', 273: 'Bike 2',
        197: 'Top speed', 198: 'Accel', 199: 'Braking', 200: 'Handling', 84: 's', 85: 'pts',
        94: 'Owned', 96: 'Win it', 97: 'Fitted', 185: 'Fit', 186: 'Buy',
        # championship
        59: 'Cup 1', 60: 'Cup 2', 61: 'Cup 3', 65: 'This cup is locked.', 66: 'Next race',
        62: 'Areas 4, 2 and 1.', 63: 'Areas 5, 4 and 3.', 64: 'Areas 1, 4 and 2.',   # cupTable[cup][6]
        67: 'Last race', 68: 'Final standings', 69: 'Standings', 70: 'Best: ', 71: 'Best result',
        72: 'Go on with the cup in progress?', 73: 'You won a medal!', 74: 'You won the cup!',
        75: 'Second place.', 76: 'Third place.', 77: 'No medal this time.', 98: 'You',
        163: 'Race result', 189: 'Race',
        # help (128 title of the text pages 120-122; 123-127 titles of pages 1-5), loading screen
        123: 'Help 1', 124: 'Help 2', 125: 'Help 3', 126: 'Help 4', 127: 'Help 5', 128: 'Help',
        129: 'Next race', 266: 'Finish in the top 3.', 267: 'Beat your rival.',
        268: 'Knock riders down.', 269: 'Beat the clock.', 270: 'Score points with tricks.',
        # messages and dialogs
        167: 'No', 168: 'Yes', 169: 'Your bonus waits in More games!', 172: 'Bonus area unlocked!',
        176: 'Win 5 events to open this area.', 177: 'Unlock this area for ', 178: '?',
        180: 'Exit the game?', 181: 'Reset all progress?', 231: 'Not enough money.',
        232: 'Win the first 3 events first.', 234: 'This bike is locked.',
        254: 'Final event unlocked!', 247: '!', 248: 'Unlocked: ',
        173: 'Open the bonus area online?', 171: 'Get it', 170: 'Later', 174: 'Bonus area',
        # soft keys
        182: 'OK', 184: 'Continue', 188: 'Select', 190: 'Back', 193: 'Skip',
        # reward screen
        240: 'Event complete', 241: 'Place:', 235: 'Place:', 239: 'Place:', 236: 'Best lap:',
        243: 'Prize:', 249: 'Prize:', 251: 'Trick points', 237: 'Takedowns', 253: 'Extra bonus',
        252: 'Bonus:', 244: 'Total:', 242: 'Money:', 245: 'Now in your', 246: 'garage.',
        195: 'Bonus unlocked!', 271: 'Bonus', 279: 'Upgrade 2 top', 285: 'Upgrade 3 top',
        291: 'Upgrade 4 top',
        # areas (entryStats columns 1, 2), credits (303 is replaced, 304 gets the version)
        213: 'Area 5', 215: 'Area 1', 216: 'Area 2', 217: 'Area 3', 218: 'Area 4', 219: 'Area 4',
        304: 'Version '}
MENU.update({410 + i: 'Upgrade %d' % (i + 1) for i in range(5)})    # /0 entry 5 item names
MENU.update({415: 'Stock', 416: 'Level 1', 417: 'Level 2', 418: 'Level 3', 419: 'Level 4', 420: 'Level 5', 421: 'Top'})
GAME = {# pause menu (pauseMenuTextIds), its options (pauseOptionTextIds) and dialogs
        1: 'Resume', 2: 'Help', 3: 'Options', 4: 'Restart', 5: 'Quit race', 6: 'Exit game',
        9: 'Sound: ', 11: 'Vibration: ', 12: 'Units: ', 14: 'Off', 18: 'On', 87: 'km/h', 88: 'mph',
        19: 'Quit the race?', 20: 'Restart the race?', 21: 'Exit the game?', 81: 'Try again?',
        23: 'No', 25: 'Yes', 24: 'OK', 29: 'Select', 27: 'Back', 28: 'Skip', 26: 'Next', 52: 'Start',
        # pause help titles (38-42 pages 1-5, 43 text pages); controls tutorial captions
        38: 'Help 1', 39: 'Help 2', 40: 'Help 3', 41: 'Help 4', 42: 'Help 5', 43: 'Help',
        44: 'Turn right', 45: 'Turn left', 46: 'Drift right', 47: 'Drift left',
        48: 'Kick right', 49: 'Kick left', 50: 'Boost', 51: 'Brake',
        # HUD, countdown, lap messages, trick panel
        89: 'Time', 90: 'Last lap', 91: 'Best lap', 92: 'Time trial', 93: 'Lap', 94: 'Final lap!',
        178: 'Score', 179: 'Tricks', 174: 'Points', 177: 'Tricks', 173: 'Crash!', 175: 'Watch out!',
        168: 'Combo x1', 169: 'Combo x2', 170: 'Combo x3', 171: 'Combo x4', 172: 'Top combo',
        163: 'Trick 1', 164: 'Trick 2', 165: 'Trick 3', 166: 'Trick 4', 167: 'Trick 5',
        # results
        95: 'Results', 8: 'Press any key', 96: 'You', 82: 'takedown', 83: 'takedowns',
        84: 'Wrecked', 85: 'Riding'}
BOOT = {0: 'Language', 1: 'Select', 2: 'Back', 3: 'English', 4: 'Loading', 5: 'Turn sound on?',
        6: 'Yes', 7: 'No'}    # states 2, 4, 5 and 8


def block(labels):
    texts = [{**COMMON, **labels}.get(i, 'T%d' % i).encode('latin-1') for i in range(437)]
    offs, pos = [], 0
    for t in texts:
        offs.append(pos)
        pos += len(t)
    return s32(len(texts), *offs, pos) + b''.join(texts)


P2 = pack([block(MENU), block(GAME), block(BOOT)])


# ---- /4: sprites 0..22 (Sprite.java layout) ----
def sprite(w, h, colour, palettes=8, frames=64, anims=64, alen=None):
    """One module w x h of colour 1; every frame shows it (centred, bottom on the draw point);
    animation a has alen(a) aframes, all frame a % frames."""
    e = u8(1, w, h, palettes, 2)
    e += (rgb(0) + rgb(colour)) * palettes + u8(1) * (w * h)
    e += s16(frames) + (u8(1, 0) + s16(-(w // 2), -h) + u8(0)) * frames
    e += s16(anims)
    for a in range(anims):
        n = alen(a) if alen else 8
        e += u8(n) + s16(a % frames) * n
    return e


def slot(i):
    if i <= 2:                                          # fonts: Sprite draws with phone fonts
        return sprite(1, 1, 0xFFFFFF, 4, 1, 1)
    size = {3: (64, 32), 10: (48, 32), 19: (32, 16), 20: (32, 16), 21: (32, 16), 22: (32, 32),
            13: (24, 24), 18: (24, 24), 14: (24, 24)}.get(i, (16, 16))
    alen = (lambda a: 8 if a in (3, 4) else 6) if i == 6 else None
    return sprite(size[0], size[1], 0x404040 + 0x0B0907 * i, alen=alen)


P4 = pack([slot(i) for i in range(23)])
P6 = pack([wav() for _ in range(10)])

# ---- /7: images 0..23: 0 logo, 1-5 area thumbnails, 16 menu background, 17 icon, 18 map,
# 19 horizon strip, 20/21 floor textures (64x16), the rest 64x16 ----
IMG = {0: (160, 48, 0xC04000), 16: (240, 320, 0x203040), 17: (16, 16, 0xFFC000),
       18: (240, 320, 0x305030), 19: (240, 40, 0x507090), 20: (64, 16, 0x606060),
       21: (64, 16, 0x707070)}
IMG.update({i: (240, 49, 0x303030 + 0x202000 * i) for i in range(1, 6)})
P7 = pack([png(*IMG.get(i, (64, 16, 0x808080))) for i in range(24)])


# ---- /8: the two bikes (loadConfig, loadBikeData) ----
def bike(b):
    e = u8(13 if b == 0 else 18, 14, 0)                 # player sprite slot, rival slot, reversed
    e += s16(10, 0)                                     # gravity m/s2; radius 0 (Actor's default width)
    e += s16(50, 80, 110, 140, 170 + 10 * b)            # gear top speeds km/h; [1] turn rate, [2] rivals' max
    e += u8(4) + s16(40, 70, 100, 130)                  # gear-up thresholds km/h
    e += u8(50, 50, 10) + u8(10) * 9 + u8(2, 10, 10)    # accel, brake, grip; 4-12; kick damage; 14, 15
    e += u8(0) * 10                                     # ten empty riding-line patterns
    e += u8(3) + rgb(0xC00000 if b == 0 else 0x0040C0) + rgb(0xFFFFFF) + rgb(0x202020)
    e += s16(170 + 10 * b) + u8(45 - 5 * b, 30) + u8(12) + s16(0, 0)   # garage stats: top speed, 2 x 0.1 s, x10
    e += u8(0)                                          # no frame delays
    return e


P8 = pack([bike(0), bike(1)])

FILES = {'0': P0, '1': P1, '2': P2, '4': P4, '6': P6, '7': P7, '8': P8,
         'keys_dpad.png': png(240, 80, 0x303030)}
for n in ('rightTurn', 'leftTurn', 'rightDrift', 'leftDrift', 'rightKick', 'leftKick', 'boost',
          'brake'):
    FILES[n + '.png'] = png(40, 40, 0xFFFFFF)
for n in ('Turn', 'Drift', 'Kick', 'Boost', 'Brake'):
    FILES['mask' + n + '.png'] = png(80, 80, 0xFF0000, 96)

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for name, data in FILES.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    print('wrote %d files to %s' % (len(FILES), os.path.normpath(OUT)))
