# Constants mirrored from GameWorld.java, shared by make_resources.py.
CHAR_WIDTHS = [6, 4, 6, 10, 7, 12, 10, 4, 6, 6, 8, 7, 4, 5, 4, 6, 6, 4, 6, 6, 7, 6, 6, 6, 6, 6, 4, 4,
    5, 6, 5, 6, 12, 7, 7, 7, 7, 7, 7, 7, 7, 4, 5, 7, 6, 10, 8, 7, 7, 7, 7, 7, 7, 7, 7, 10, 8, 9, 9, 4, 6, 4, 8,
    7, 4, 6, 6, 5, 6, 6, 6, 6, 6, 4, 4, 7, 4, 9, 6, 6, 6, 6, 6, 5, 5, 6, 6, 9, 6, 6, 6, 6, 6, 5, 4, 4, 8, 4, 7,
    8, 5, 4, 6, 8]
assert len(CHAR_WIDTHS) == 104

# GameWorld.java
ALLOWED = [[0, 4, 6, 1, 2, 8, 5], [7, 4, 3, 5, 8, 2, 9], [9, 5, 7, 2, 1, 6, 8]]
TILE_INDEXES = [[0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19],
    [20, 21, 2, 3, 4, 5, 6, 7, 22, 9, 23, 11, 12, 13, 14, 15, 16, 24, 25, 26],
    [27, 28, 2, 3, 4, 29, 6, 30, 31, 9, 32, 11, 12, 13, 14, 33, 16, 34, 35, 36]]
ENEMY_DEFS_BUILDINGS = [[0, 3, 1, 4], [0, 2, 1, 5, 4], [0, 4, 3, 5, 1], [0, 3, 2, 1, 4], [0, 1, 5, 4],
    [0, 1, 4, 5, 3], [0, 1, 2], [2, 0, 4, 1], [0, 1, 4], [0, 3, 4, 1]]
ANIM_FRAMES = [[50, 50], [50, 50], [18, 18], [50, 19], [50, 50], [50, 50, 50], [50, 50],
    [50, 50, 50, 19, 20], [50, 21, 21], [22, 22, 22, 22, 50], [50, 50, 50, 23, 23], [50, 24], [50, 50, 25, 26],
    [50, 50], [50, 50, 50, 27], [50, 50, 50, 50, 50, 50, 50, 50], [50, 50], [50, 50, 50, 50, 50, 50, 50],
    [50, 50, 50, 50, 50, 28, 29, 50, 50, 50, 50], [50, 50, 50, 50, 50, 50, 50, 50, 30, 50, 50], [50, 50, 50],
    [50, 25], [50, 50, 50], [50, 50, 50, 50], [50, 50, 50, 50, 50], [50, 31, 50],
    [50, 50, 50, 50, 50, 50, 50, 50, 30, 50, 50], [50, 50], [50, 50, 50, 32], [50, 50, 50, 50], [50, 50],
    [50, 21, 21], [50, 50, 33], [50, 28, 28], [50, 50, 50, 50, 50],
    [50, 50, 50, 50, 50, 28, 29, 50, 50, 50, 50], [50, 50, 50, 50, 50, 50, 50, 50, 30, 50, 50]]
REWARD17_FILES = (4, 9, 13)   # tasks whose reward opens one more port (cellCount + 1)


def levels_of(f):
    return [l for l in range(3) if f in TILE_INDEXES[l]]


def alert_of(f):
    return min(TILE_INDEXES[l].index(f) for l in levels_of(f))


def max_port_index(f):
    """Highest allowedIndexes column reachable while task file f runs (cellCount starts at 4)."""
    a = alert_of(f)
    return 3 + sum(1 for g in REWARD17_FILES if TILE_INDEXES[0].index(g) < a)


def has_building(level, idx, place):
    return place in ENEMY_DEFS_BUILDINGS[ALLOWED[level][idx]]


def text_width(s):
    w = 0
    for ch in s:
        c = ord(ch)
        if c < 0x20 or c > 0x87:
            c = 0x24
        w += CHAR_WIDTHS[c - 0x20]
    return w


def jsub(s, a, b):
    assert 0 <= a <= b <= len(s), ("substring out of range", a, b, s)
    return s[a:b]


def wrap_text(message):
    """Exact port of GameWorld.9 wrapText (146 px lines, '~' breaks). Returns list of lines."""
    logLines = [None] * 80
    lineWidth = wordWidth = wordEnd = cursor = sentenceStart = 0
    i = 0
    guard = 0
    while i < len(message):
        guard += 1
        assert guard < 100000, "wrapText does not terminate"
        character = message[i]
        wordWidth += CHAR_WIDTHS[ord(character) - 32]
        wordEnd += 1
        cursor += 1
        if character == '~':
            logLines[sentenceStart] = jsub(message, (i - wordEnd) + 1, i - cursor + 1)
            sentenceStart += 1
            cursor -= 1
            i -= cursor
            lineWidth = wordWidth = wordEnd = cursor = 0
        elif lineWidth + wordWidth > 146:
            logLines[sentenceStart] = jsub(message, (i - wordEnd) + 1, i - cursor)
            sentenceStart += 1
            i -= cursor
            lineWidth = wordWidth = wordEnd = cursor = 0
        elif character == ' ':
            lineWidth += wordWidth
            wordWidth = 0
            cursor = 0
        else:
            if i == len(message) - 1:
                logLines[sentenceStart] = jsub(message, (i - wordEnd) + 1, i + 1)
                sentenceStart += 1
        i += 1
    return logLines[:sentenceStart]
