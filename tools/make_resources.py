#!/usr/bin/env python3
"""Writes the resources under src/main/resources: blank art (indexed PNGs with one grey palette
entry, so the palette rewrite of ImageCodec has a PLTE chunk to work on), the smallest MIDI files
and the data files the loaders read (layouts in shared/data-formats.md). Run from the project root:
python3 tools/make_resources.py"""
import os, struct, zlib

OUT = 'src/main/resources'
# one flat grey a folder, so that the ground, the characters and the frames tell apart on screen
GREYS = {'bg': 200, 'obj': 170, 'chr': 60, 'enemy': 100, 'em': 90}


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def png(w, h, grey=128):
    raw = b''.join(b'\0' + b'\0' * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes((grey,) * 3)) + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


MIDI = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
        + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00')


def text(s, tag=0):
    """A text record: [int][UTF-8][NUL]."""
    return struct.pack('<i', tag) + s.encode('utf-8') + b'\0'


def item(name, v0=0, v1=0, price=0, coins=0, slot=0, seed=0, icon=0):
    """An item record of /MT12../MT17 (loadMap, types below 7): short mapHeader[2], short
    mapHeader[3], int price (mapOffsetX), byte coinCount, byte slot (1-4: seed goes to
    mapHeader[7 + slot]), short seed, byte icon (mapHeader[7], /item/<icon>.png), then
    [int L][L-1 bytes of 'Name|text']."""
    t = name.encode('utf-8')
    return (struct.pack('<HHi', v0, v1, price) + bytes([(coins - 127) & 0xff, (slot - 127) & 0xff])
            + struct.pack('<H', seed) + bytes([(icon - 127) & 0xff]) + struct.pack('<i', len(t) + 1) + t + b'\0')


def page(portrait, speaker, line, pointer, line2=''):
    """One dialogue page of a loadMessages record: 'H1 H2 text|M text|'. portrait 1-4 is
    /em/<n>.png (0: none), speaker the NPC id (1: the hero; 48 '0': nobody), pointer 1-29 the
    image /em/<n+4>.png over the speaker, 30 and up a text colour, 48 '0' nothing."""
    return chr(portrait) + chr(speaker) + line + '|' + chr(pointer) + line2 + '|'


def npc(x, y, ident, direction=1, kind=0, group=1, visible=1, idle_text=0, action=0, arg=0):
    """A 30-int NPC record of an /MD file (loadObjects): tile, kind, group (1-based enemyGroup
    slot: its image), NPC id (/MT31 name, dialogue speaker), visible, direction, idle text
    number of tier 0; no quests. action and arg (fields 27, 28): the service after the talk (1-4
    shop with catalog A-D, 5 inn, 6 forge, 7 paid shop) and its area index."""
    r = [0] * 30
    r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[12] = x, y, kind, group, ident, visible, direction, idle_text
    r[27], r[28] = action, arg
    return r


def mt(entries):
    """An /MT file from {index: record}: entry k of the index is [length LE][offset LE], then the
    records; unused entries hold an empty text."""
    records = [entries.get(k, text('')) for k in range(max(entries) + 1)]
    index, body = b'', b''
    base = 8 * len(records)
    for rec in records:
        index += struct.pack('<ii', len(rec), base + len(body))
        body += rec
    return index + body


def shifted(values):
    """[u32 LE N][N bytes], each value 0..254 stored as value - 127 (MD and Map files)."""
    assert all(0 <= v <= 254 for v in values), values
    return struct.pack('<I', len(values)) + bytes((v - 127) & 0xff for v in values)


def md(map, exits=(), warps=(), monsters=(), spritesets=(), units=(), npcs=(), npc_images=(0,) * 10,
       regions=(), chests=(), candidates=(), catalogs=((), (), (), ()), decos=(), exit_pairs=((0, 0),)):
    """An /MD level file: 17 header counts, then the blocks (records are lists of ints)."""
    flat = lambda rows, n: [v for r in rows for v in (list(r) + [0] * n)[:n]]
    head = [map, len(exits), len(warps), len(monsters), len(spritesets), len(units), len(npcs), 0,
            len(regions), len(chests), len(candidates)] + [len(c) for c in catalogs] + [len(decos), len(exit_pairs)]
    body = flat(exits, 9) + flat(warps, 10)
    if units:
        body += flat(monsters, 12) + flat(spritesets, 5) + flat(units, 7)
    if npcs:
        body += flat(npcs, 30) + list(npc_images)
    body += flat(regions, 7) + flat(chests, 6) + flat(candidates, 4)
    for c in catalogs:
        body += flat(c, 5)
    body += flat(decos, 8) + flat(exit_pairs, 2)
    return shifted(head + body)


def mapfile(w, h, layers, bgset=0, homey=0, bg=(), obj=()):
    """A /Map file: W, H, 4 layers of W*H cells, bgSet, homeY, bg count and ids, obj count and ids."""
    cells = []
    for layer in layers:
        assert len(layer) == w * h
        cells += list(layer)
    return shifted([w, h] + cells + [bgset, homey, len(bg)] + list(bg) + [len(obj)] + list(obj))


def wine(patches, size=10545):
    """/WineData.dat: value v stored as v - 128, so the fill 0x80 reads as 0."""
    data = bytearray(b'\x80' * size)
    for offset, values in patches.items():
        for k, v in enumerate(values):
            data[offset + k] = (v - 128) & 0xff
    return bytes(data)


# path -> (width, height); sizes follow what the drawing code cuts out of each image
IMAGES = {}
for i in range(25):
    IMAGES['/menu/%d.png' % i] = (20, 20)
IMAGES['/menu/0.png'] = (240, 320)
IMAGES['/menu/1.png'] = (120, 20)
for i in (2, 3, 4, 10):
    IMAGES['/menu/%d.png' % i] = (80, 112)  # row strips, 14 pixels a row
IMAGES['/menu/5.png'] = (158, 20)
IMAGES['/logo/last.png'] = (240, 320)
for i in (10, 11, 12, 13, 19, 20):
    IMAGES['/game/%d.png' % i] = (100, 12)
for i in (2, 4, 5, 6, 7, 9, 10, 11, 13, 14, 15, 16, 20, 21):
    IMAGES['/info/%d.png' % i] = (48, 112)
SOUNDS = [2, 3, 4, 7, 9, 30]

HERO, ELDER = 1, 11  # dialogue speakers: the hero (built-in name) and the elder of MD101
ZERO = 48           # '0': no portrait, no speaker, no pointer

# Chapter 0 of the default new game (/MT2 record 0): 4 + 8 + 3 + 14 + 1 pages for the steps
# that page dialogues on MD119 and MD124. NPC ids 65-68 are named by /MT31 entries 64-67.
CHAPTER0 = [
    (ZERO, ZERO, ZERO, '清晨，宁静村。'), (ZERO, 65, 1, '诺雷，今天是你出发的日子。'),
    (ZERO, 66, 1, '路上一定要小心。'), (1, 1, ZERO, '放心吧，我很快就回来。'),
    (ZERO, 65, ZERO, '最近林道上不太平。'), (ZERO, 66, ZERO, '听说有怪物出没。'),
    (1, 1, ZERO, '我会注意的。'), (ZERO, 65, ZERO, '这把剑你带上。'), (1, 1, ZERO, '谢谢村长！'),
    (ZERO, 66, ZERO, '还有这件衣服。'), (1, 1, ZERO, '我出发了！'), (ZERO, ZERO, ZERO, '少年离开了村庄……'),
    (ZERO, ZERO, ZERO, '村外林道。'), (ZERO, 68, 1, '站住！前面危险！'), (1, 1, ZERO, '发生什么事了？'),
    (ZERO, 67, 1, '哼，又来一个。'), (ZERO, 68, ZERO, '你是什么人？'), (ZERO, 67, ZERO, '你们不需要知道。'),
    (ZERO, 68, ZERO, '大家小心！'), (1, 1, ZERO, '他身上有黑暗的气息。'), (ZERO, 67, ZERO, '灵魂之歌不属于你们。'),
    (ZERO, 68, ZERO, '灵魂之歌？'), (ZERO, 67, ZERO, '退下吧。'), (ZERO, 68, ZERO, '一起上！'),
    (ZERO, ZERO, ZERO, '卫兵们冲了上去。'), (ZERO, 67, ZERO, '不自量力。'), (1, 1, ZERO, '小心！'),
    (ZERO, 68, ZERO, '快躲开！'), (ZERO, ZERO, ZERO, '一道黑光闪过。'), (ZERO, 68, ZERO, '他走了……你没事吧？'),
]
# The level-0 scene of the character-select new game (/MT1 record 0): one page for step 2, one
# for step 6, eleven for step 12.
SCENE0 = [
    (0, ELDER, '你终于醒了，', 30, '快到这边来。'), (1, HERO, '这里是……', 1, '我怎么会在这里？'),
    (0, ELDER, '你倒在村口，', 30, '是我把你带回来的。'), (1, HERO, '谢谢您，', 1, '老人家。'),
    (0, ELDER, '不必客气。', 30, '你还记得什么吗？'), (1, HERO, '只记得', 1, '一首歌……'),
    (0, ELDER, '灵魂之歌？', 30, '那是古老的传说。'), (1, HERO, '我想知道', 1, '它的来历。'),
    (0, ELDER, '去村里走走吧，', 30, '也许有人知道。'), (1, HERO, '好的，', 1, '我这就去。'),
    (0, ELDER, '路上小心，', 30, '外面有怪物。'), (1, HERO, '我会小心的。', 1, ''), (0, ELDER, '去吧。', 30, ''),
]

# /MT<n>.dat files: {index: record}. Scene and chapter pages and idle texts are raw UTF-8
# (loadMessages and startStage split the whole record).
MT = {
    1: {0: ''.join(page(*p) for p in SCENE0).encode('utf-8')},
    2: {0: ''.join(page(a, b, line, c) for a, b, c, line in CHAPTER0).encode('utf-8')},
    3: {0: page(0, ELDER, '村里的人都很友善，', 30, '去打个招呼吧。').encode('utf-8')},
    # the first story quest's name (loadName(0)): [int L][L-2 bytes]
    10: {0: text('启程', tag=len('启程'.encode('utf-8')) + 2)},
    # starting items: code 10 through startNewGame (entry 0, 40), code 11 through loadMap(.., 22)
    12: {0: item('草药|恢复少量体力|', 30, price=10, icon=1),
         32: item('狼肉|林狼掉落的肉|', 20, price=5, icon=1),       # drop of 林狼 (issue 10)
         33: item('回复药|恢复体力|', 50, price=20, icon=1)},        # item chest of MD125
    13: {0: item('木杖|普通的木杖|', 3, 5, price=20, icon=2)},
    14: {0: item('短剑|普通的短剑|', 4, 6, price=20, icon=3),
         22: item('旅人之剑|一把普通的铁剑', 5, 0, 10, 1, icon=1)},
    # issue 12: the cloth adds 2 to stats2[6] (slot 3): once the maxima are next computed (leaving
    # the equipment tab, Continue) HP is below the maximum and a herb heals; the ring needs level 3
    15: {0: item('布衣|普通的布衣|', 2, price=15, slot=3, seed=2, icon=4), 22: item('布衣|粗布缝制的衣服', 0, 3, 10, 1, icon=2)},
    16: {0: item('护身符|微弱的护身符|', 1, price=10, icon=5), 40: item('旧戒指|三级可戴的戒指|', 1, price=10, coins=3, icon=6),
         22: item('木护符|刻着花纹的木片', 1, 1, 10, 1, icon=3)},
    # character-select labels (loadText(49, 0)): 诺雷 0-4, 夜彤 5-9
    # issue 12: prompts of the menus (autoNext/encounterId and key -10): 0 level too low, 48 saved
    22: {0: text('等级不足，|无法装备。|'), 48: text('进度已保存。|'),
         49: text('诺雷|剑士|力量强|体力高|擅长近战|夜彤|术士|敏捷高|魔力强|擅长远攻|')},
    # map names (loadText(keyCode, 1))
    23: {100: text('林间小村'), 118: text('宁静村'), 123: text('村外林道'), 124: text('林中空地')},
    29: {
        # id 1, the prologue scrolled on screen 11
        0: text('很久以前，|大陆上流传着|一首灵魂之歌。|歌声沉寂之后，|黑暗悄悄降临。|'
                '村庄里的少年|还不知道，|他的旅程|即将开始……|'),
        # id 4, help "story"
        3: text('黑暗笼罩大陆，|古老的灵魂之歌|再次响起。|你将踏上旅途，|寻找歌声的来源。|'
                '沿途帮助村民，|完成他们的委托，|击退路上的怪物，|收集道具与金钱，|'
                '一步步变强，|揭开黑暗的真相。|祝你好运！'),
        # id 5, help "controls"
        4: text('移动: 方向键或2,4,6,8|对话/拾取/攻击: OK或5|快捷栏: 1,3,7,9,0|'
                '左软键: 任务|右软键: 菜单|菜单中: 方向键选择|OK确定, 右软键返回|设置: 声音与速度'),
        # id 6, help "aim"
        5: text('和村民对话接受任务，|完成任务获得奖励。|打倒怪物获得经验，|升级提升能力。|'
                '在旅馆休息恢复体力，|在铁匠铺强化装备。'),
    },
    # names (loadText(id, 4)); entry 47 is read for pages without a speaker
    31: {10: text('村长'), 47: text(''), 64: text('村长'), 65: text('艾琳'), 66: text('黑衣人'), 67: text('卫队长'),
         129: text('林狼'), 130: text('毒蛛')},   # monster names of MD125 (jobType + 128)
}

# Issue 8: the region text of the village (/MT22 60, two segments a page) and the clearing's
# monster texts (/MT11 jobType - 1, screen 31: name, then lines)
MT[22][60] = text('林子那边很危险，|村长说现在还不能过去。|')
MT.setdefault(11, {}).update({0: text('林狼|林中的野兽，|成群出没。|'), 1: text('毒蛛|藏在草丛里，|咬人有毒。|')})


def field(w, h, border=False, gaps=(), marks=()):
    """Open ground (id 1) everywhere, no objects; with border, wall code 1 all round but for the
    gap cells (x, y) where an edge exit lets the player walk off; marks (x, y, layer, value) set
    single cells (layer 2: wall code * 10, layer 3: special code)."""
    n = w * h
    walls = [10 if border and (x in (0, w - 1) or y in (0, h - 1)) and (x, y) not in gaps else 0
             for y in range(h) for x in range(w)]
    layers = [[1] * n, [0] * n, walls, [0] * n]
    for x, y, layer, value in marks:
        layers[layer][y * w + x] = value
    return mapfile(w, h, layers, bg=(1,), obj=())


# Edge exits (edge 0 top, 1 bottom, 2 left, 3 right; first and last tile; target MD, x, y, facing):
# the village MD101 opens south to the forest road MD124 and east to the clearing MD125.
VILLAGE_EXITS = [[1, 6, 7, 124, 9, 1, 1], [3, 4, 5, 125, 1, 4, 3]]
ROAD_EXITS = [[0, 8, 11, 101, 6, 12, 0]]
CLEARING_EXITS = [[2, 4, 5, 101, 12, 4, 2]]

# Issue 8 (field), village MD101 x 8..10, y 5..8: walls (layer 2, code 1) at (8, 8) and (10, 8),
# a blocked cell (layer 3 code 6) at (9, 7) closing the lane x 9 from above; a region (x 9..10,
# y 5) closed below story level 20 (markRegions marks it, a bump shows /MT22 text 60); a warp
# zone at (8, 5) to the clearing MD125 (3, 10) facing down.
VILLAGE_MARKS = [(8, 8, 2, 10), (10, 8, 2, 10), (9, 7, 3, 6)]
VILLAGE_REGIONS = [[9, 5, 10, 5, 20, 60, 0]]
VILLAGE_WARPS = [[8, 8, 5, 5, 125, 3, 10, 1]]
# Chests (x, y, code = kind * 10 + count, item id + 1, from level, flag); issue 11's skill scroll
# and experience box, see the issue 11 block below.
VILLAGE_CHESTS = [[11, 11, 81, 2, 0, 90], [12, 11, 133, 9, 0, 91]]

# The village's people (enemies[] in this order): the elder first, then the quest givers, the
# town services and the paid shop.
VILLAGE_NPCS = [npc(11, 9, ELDER, idle_text=1)]
# issue 12: two village chests in column 11 (x, y, code, item id, from level, dataTable flag),
# opened from column 12 facing left with OK: (11, 3) 8 experience (code 131: kind 13, 1 x (9 - 1)),
# enough for level 2 and its 4 stat points; (11, 2) 100 money (code 100: 1 x 100)
VILLAGE_CHESTS += [[11, 3, 131, 9, 0, 95], [11, 2, 100, 1, 0, 96]]

# --- issue 9: the quest givers of the village (x 1..4, row 3, talked to from row 4 facing up)
# and the quest item's chest. quest_npc: NPC id (/MT31 entry id-1), idle text number (/MT3),
# quest text number (/MT6 entry and WineData 4517 template n-1, /MT26 name n-1) and bigTable slot.
def quest_npc(x, ident, idle, quest, slot):
    r = npc(x, 3, ident, idle_text=idle)
    r[19], r[21] = 0 * 60 + slot, quest   # category 0 (/MT6, /MT26), progress slot; step 0 text
    return r


VILLAGE_NPCS += [quest_npc(1, 23, 13, 3, 13),   # 猎人: area quest, look at the clearing
                 quest_npc(2, 21, 11, 1, 11),   # 药师: collect quest, a wild flower
                 quest_npc(3, 22, 12, 2, 12),   # 信使: talk quest, a word for the elder
                 quest_npc(4, 24, 14, 104, 14)]  # 卫兵: kill quest, two monsters of jobType 1 in MD125; text
# number 104 (1xx): accepting raises column 0 by 10 (name still in /MT26), abandoning gives it up for good
VILLAGE_NPCS[0][10], VILLAGE_NPCS[0][13], VILLAGE_NPCS[0][15], VILLAGE_NPCS[0][18] = 1, 2, 1, 1  # elder tiers
VILLAGE_CHESTS += [[5, 4, 11, 31, 0, 10]]        # 野花 (/MT12 entry 30) at (5, 4), flag dataTable[9]
# --- end issue 9

# Issues 13 and 14, town services of the village, in row 8 (each talked to from the tile below
# it): the shop keeper (action 2: catalog B) at (3, 8), the innkeeper (5) at (5, 8), the smith
# (6) at (7, 8), and the paid shop (action 7: catalog A, the one buildCatalogList(1) reads) at
# (1, 8). NPC ids 51-54 (/MT31 entries 50-53), idle texts /MT3 entries 20-23.
VILLAGE_NPCS += [npc(3, 8, 51, idle_text=21, action=2), npc(5, 8, 52, idle_text=22, action=5),
                 npc(7, 8, 53, idle_text=23, action=6)]
VILLAGE_NPCS += [npc(1, 8, 54, idle_text=24, action=7)]
# Catalog rows: item type (loadMap level), entry + 1, counter threshold, icon (/item/<n>),
# level threshold; the paid catalog A (no filter) has the quantity in the third value and the
# price in yuan / 10 in the last.
VILLAGE_CATALOGS = ([[1, 53, 3, 10, 3], [1, 54, 3, 11, 5], [4, 52, 1, 12, 10]],
                    [[3, 52, 0, 7, 0], [1, 52, 0, 8, 0], [6, 91, 0, 9, 0]], (), ())
# chests: at (6, 9) one forge material (type 6, entry 90: findInventoryIndex(6, 91)), flag 70; at
# (4, 9) one smelting book (type 11, /MT24 entry 50), flag 71; at (2, 9) one recipe (type 12, /MT25
# entry 50), flag 72
VILLAGE_CHESTS += [[6, 9, 61, 91, 0, 70], [4, 9, 111, 51, 0, 71], [2, 9, 121, 51, 0, 72]]

# Combat in the clearing MD125 (issue 10). Monster records (12 ints): jobType (/MT31 name entry
# jobType + 128), label index, face, sprite set, drop category, drop item + 1 (/MT12 entry + 1),
# drop percent, eventId, mark, -, HP multiplier, class row (WineData 8765 + (row - 1) * 15).
CLEARING_MONSTERS = [[1, 0, 0, 0, 1, 33, 100, 0, 0, 0, 0, 2],   # 林狼: weak, drops 狼肉
                     [2, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 3]]      # 毒蛛: stronger, no drop
# sprite sets: enemy image type (/enemy/(t-1)*12 + f), frame code 2 (12 frames), plain images
CLEARING_SPRITESETS = [[1, 2, 0, 0, 0], [2, 2, 0, 0, 0]]
# placements: tile x, y, kind 1 (always its own drop), group, level, monster record, threshold
CLEARING_UNITS = [[14, 4, 1, 0, 1, 0, 0],    # 林狼 east on the entry row
                  [14, 11, 1, 0, 2, 1, 0]]   # 毒蛛 south-east
# chests: x, y, code (100 money, else category * 10 + count), item id (money: x 100), from level,
# dataTable flag
CLEARING_CHESTS = [[7, 3, 100, 1, 0, 11],    # 100 money, opened with OK from (7, 4) facing up
                   [9, 2, 11, 34, 0, 12]]    # one 回复药 (/MT12 entry 33), picked up standing on it

MD = {
    # code 10: the elder at (11, 9), talked to after the scene (idle text /MT3 entry 0); the
    # player starts at (11, 10) facing him
    101: md(101, exits=VILLAGE_EXITS, npcs=VILLAGE_NPCS, npc_images=(3,) + (0,) * 9, warps=VILLAGE_WARPS,
            regions=VILLAGE_REGIONS, chests=VILLAGE_CHESTS, catalogs=VILLAGE_CATALOGS),
    # code 11: chapter 0 moves enemies[1] and [2] (the speakers 65, 66)
    119: md(119, npcs=[npc(4, 5, 100), npc(6, 7, 65), npc(8, 7, 66)], npc_images=(3,) + (0,) * 9),
    # chapter 0 on map 124: enemies[0..5] get the beam, [6] is the camera target (speaker 67),
    # [7] beamTimer 37 (speaker 68); units[0] takes states 11, 13, 14: one monster record (jobType
    # 0, class row 1), one sprite set (enemy type 1, 12 plain frames), one placement at (9, 24)
    124: md(124, exits=ROAD_EXITS, monsters=[[0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1]], spritesets=[[1, 2, 0, 0, 0]],
            units=[[9, 24, 0, 0, 1, 0, 0]],
            npcs=[npc(6, 20, 101), npc(7, 20, 102), npc(8, 20, 103), npc(10, 20, 104), npc(11, 20, 105),
                  npc(12, 20, 106), npc(9, 18, 67), npc(9, 16, 68)], npc_images=(3,) + (0,) * 9),
    # the clearing east of the village; combat on (exit_pairs [0] == 1), monsters and chests of
    # issue 10 below
    125: md(125, exits=CLEARING_EXITS, monsters=CLEARING_MONSTERS, spritesets=CLEARING_SPRITESETS,
            units=CLEARING_UNITS, chests=CLEARING_CHESTS, exit_pairs=((1, 0),)),
}
MAPS = {101: field(14, 14, border=True, gaps=((6, 13), (7, 13), (13, 4), (13, 5)), marks=VILLAGE_MARKS),
        119: field(16, 20),
        124: field(20, 30), 125: field(18, 14, border=True, gaps=((0, 4), (0, 5)))}
WINE = {
    1306: [100] * 40,  # enemy image type 1: 40 anchors (chrData = value - 100 = 0)
    8765: [1, 0, 0, 1, 5, 5, 5, 5, 5, 1, 1, 1, 1, 1, 2],  # class row 1 (loadUnits)
    # class rows 2 and 3 (issue 10, MD125): attack delay, rank, attack kind, range, then bases of
    # power, agility, vitality, experience, money, their growths per level, and speed
    8780: [70, 0, 0, 20, 22, 2, 1, 3, 5, 1, 1, 1, 1, 1, 5],   # 林狼: slow, heavy bites, few HP
    8795: [30, 0, 0, 20, 6, 3, 2, 9, 8, 1, 1, 1, 1, 1, 5],    # 毒蛛
    1346: [100] * 40,  # enemy image type 2: 40 anchors (issue 10)
}
# Issues 13 and 14: town texts and the items of the catalogs and the forge
MT[3].update({20: page(0, 51, '欢迎光临！', 30, '看看要买点什么？').encode('utf-8'),
              21: page(0, 52, '走累了吧？', 30, '在这里歇歇脚。').encode('utf-8'),
              22: page(0, 53, '带上材料来，', 30, '我帮你强化装备。').encode('utf-8'),
              23: page(0, 54, '远方来的珍品，', 30, '只收元宝。').encode('utf-8')})
MT[31].update({50: text('杂货商'), 51: text('旅店老板'), 52: text('铁匠'), 53: text('行商')})
MT[12].update({51: item('小药水|恢复少量体力|', 30, price=10, icon=8), 52: item('还魂丹|恢复全部体力|', 100, price=500, icon=10),
               53: item('仙灵露|恢复全部魔力|', 100, price=500, icon=11)})
MT[14].update({51: item('铁剑|锋利的铁剑|', 8, 10, price=300, icon=7)})
MT[15].update({51: item('金丝甲|轻而坚固的护甲|', 8, price=800, icon=12)})
MT[17] = {90: item('强化石|强化装备的材料|', price=50, icon=9)}
# refusal texts (loadText(encounterId, 0)) of the shop, the inn and the forge
MT[22].update({1: text('无法获得。|背包已满。|'), 2: text('无法获得。|背包已满。|'), 9: text('钱不够。|请下次再来。|'),
               10: text('数量已达上限。|不能再多了。|'), 11: text('这里是空的。|请选择物品。|'),
               13: text('已经强化到顶。|不能再强化了。|'), 16: text('材料不够。|请备齐材料。|'),
               17: text('还没有选好。|请选择装备。|'), 19: text('最少一个。|不能再少了。|'),
               22: text('数量已达上限。|不能再多了。|'), 34: text('装备中的物品|不能卖出。|'),
               37: text('背包已经扩充。|不能再买了。|'), 44: text('不能再冶炼了。|'), 46: text('这个不能卖。|请选别的。|'),
               47: text('不能强化。|请选别的。|')})
MT[29].update({14: text('购买成功！||欢迎再来。|'), 15: text('卖出成功！||欢迎再来。|')})


def book(name, mode, counts, chance, fee, needs, price=0):
    """A smelting book of /MT24 (loadMap level 11): mode (0 adds 1..counts[j] to the item's
    columns 8-11, 1 sets its element), four counts, success chance, fee, four needs (type-6
    material entry, amount), price, then [int L][L-1 bytes of 'Name|text']."""
    t = name.encode('utf-8')
    req = [v for e, n in needs for v in ((e - 126) & 0xff, (n - 127) & 0xff, 0x81)]
    return (bytes((v - 127) & 0xff for v in [mode] + counts + [chance]) + struct.pack('<i', fee) + bytes(req)
            + struct.pack('<ii', price, len(t) + 1) + t + b'\0')


def recipe(name, result, fee, chance, needs, price=0):
    """A recipe of /MT25 (loadMap level 12): the result (type, entry, count), fee, success chance,
    four needs (type, entry, amount), price, then [int L][L-1 bytes of 'Name|text']."""
    t = name.encode('utf-8')
    req = [v for k, e, n in needs for v in ((k - 127) & 0xff, (e - 126) & 0xff, (n - 127) & 0xff, 0x81)]
    return (bytes([(result[0] - 127) & 0xff, (result[1] - 126) & 0xff, (result[2] - 127) & 0xff])
            + struct.pack('<i', fee) + bytes([(chance - 127) & 0xff] + req) + struct.pack('<ii', price, len(t) + 1) + t + b'\0')


MT[24] = {50: book('淬火之书|强化装备的属性|', 0, [2, 2, 0, 0], 100, 100, [(90, 1), (0, 0), (0, 0), (0, 0)])}
MT[25] = {50: recipe('铁剑图谱|打造一把铁剑|', (3, 51, 1), 50, 100, [(6, 90, 1), (0, 0, 0), (0, 0, 0), (0, 0, 0)])}
for i in range(1, 79):                          # loadItemImages(1): /item/1..78
    IMAGES['/item/%d.png' % i] = (18, 18)

# --- issue 9: quests, story scenes and triggers, the ending
def quest_text(offer, accept, decline, remind, done, who):
    """A quest dialogue of /MT6: one page each for the offer, the answer to 1 (accept), the
    answer to 2 (decline), the reminder and the completion; the template's page bounds are
    (2, 4, 6, 8) segments."""
    return ''.join(page(0, who, a, 30, b) for a, b in (offer, accept, decline, remind, done)).encode('utf-8')


def quest_name(name, desc):
    """A quest name of /MT10, /MT26..28, /MT30: [int L][name][NUL] read by loadName, then the log's
    description [int D][text][NUL] at L + 3."""
    n, d = name.encode('utf-8'), desc.encode('utf-8')
    return struct.pack('<i', len(n) + 2) + n + b'\0' + struct.pack('<i', len(d) + 1) + d + b'\0'


def template(text_no, kind, params, rewards, col0=1):
    """A 22-value quest template: category + 1 (0 for the story block), text number, kind,
    columns 3-8, three reward triples (type 13 experience / 14 money: value x amount; item types:
    id, count) with column 10 stored one higher, page bounds."""
    r = [col0, text_no, kind] + (list(params) + [0] * 6)[:6] + (list(rewards) + [0] * 9)[:9] + [2, 4, 6, 8]
    r[10] += 1
    return r


ACCEPT = '（按1接受，按2拒绝）'
MT[6] = {
    0: quest_text(('能帮我采一朵野花吗？', '村子西边就有。' + ACCEPT), ('太好了，', '野花就在路边。'),
                  ('那就算了。', ''), ('野花采到了吗？', '就在村子西边。'), ('就是这朵！', '这是给你的报酬。'), 21),
    1: quest_text(('请替我给村长带个话，', '说信已经送到了。' + ACCEPT), ('拜托了，', '村长就在村子东边。'),
                  ('那我自己去吧。', ''), ('村长在东边，', '快去吧。'), ('哦，信送到了？', '辛苦你了。'), 22),
    2: quest_text(('东边的林中空地', '最近不太平，去看看吧。' + ACCEPT), ('小心点，', '从村子东口出去。'),
                  ('胆小鬼。', ''), ('空地去过了吗？', '从东口出去。'), ('原来如此，', '谢谢你跑一趟。'), 23),
    3: quest_text(('空地里的怪物', '请打倒两只。' + ACCEPT), ('拜托你了，', '它们就在东边空地。'),
                  ('唉，没人帮忙。', ''), ('还没打完吗？', '空地就在东边。'), ('干得好！', '村子安全多了。'), 24),
}
MT[26] = {0: quest_name('采野花', '药师想要一朵野花。|野花在村子西边。'),
          1: quest_name('带口信', '信使请你告诉村长|信已经送到。'),
          2: quest_name('探空地', '猎人请你去看看|东边的林中空地。'),
          3: quest_name('除怪', '卫兵请你在林中空地|打倒两只怪物。')}
# story quest names by level: loadName(0) shows entries level-2 (done) and level-1 (new)
MT[10][1] = quest_name('林中空地', '去东边的林中空地|看看发生了什么。')
MT[10][2] = quest_name('拜访卫兵', '村长说卫兵|知道更多的事情。')
MT[3].update({10: page(0, 21, '今天天气真好。', 30, '').encode('utf-8'),
              11: page(0, 22, '信送到了就好。', 30, '').encode('utf-8'),
              12: page(0, 23, '空地里有怪物出没。', 30, '').encode('utf-8'),
              13: page(0, 24, '我守护着这个村子。', 30, '').encode('utf-8')})
MT[4] = {0: page(0, ELDER, '你已经成长了不少，', 30, '继续加油。').encode('utf-8')}
MT[5] = {0: page(0, ELDER, '你是村子的骄傲。', 30, '').encode('utf-8')}
MT[12][30] = item('野花|路边采的野花|', 1, price=1, icon=1)
MT[31].update({20: text('药师'), 21: text('信使'), 22: text('猎人'), 23: text('卫兵')})
WINE.update({
    4517: template(1, 3, (1, 31, 1), (14, 10, 5, 13, 5, 2)) + template(2, 4, (101, ELDER), (13, 5, 3))
    + template(3, 6, (125, 1, 3, 3, 6), (14, 10, 3)) + template(4, 2, (125, 1, 2), (13, 10, 2, 14, 10, 2)),
    # story quest 1 (loaded into eventTable[0] when scene 1 ends): reach the clearing
    2317 + 22: template(2, 6, (125, 1, 3, 3, 6), (13, 5, 2), col0=0),
    2317 + 44: template(3, 4, (101, 24), (13, 5, 2), col0=0),   # story quest 2, after scene 2: the guard
    # story triggers, 13 bytes at level * 13: map, x1, y1, x2, y2, return map, x, y, facing, -, -,
    # condition (1/3: story quest done; 2/3: reward it and load the next), kind (0 at once, 1 area)
    1 * 13: [101, 1, 11, 3, 12, 101, 0, 0, 0, 0, 0, 2, 1],     # village south-west corner
    2 * 13: [101, 12, 11, 12, 12, 101, 0, 0, 0, 0, 0, 3, 1],   # south-east of the elder, after the clearing
    92 * 13: [101, 0, 0, 0, 0, 124, 9, 15, 0, 0, 0, 0, 0],     # the ending, at once, on the forest road
})
SCENE1 = [(ZERO, ZERO, '村子西南角的老井边……', 30, ''), (1, HERO, '井里好像有歌声？', 1, ''),
          (1, HERO, '声音是从东边传来的。', 1, '去林中空地看看吧。')]
SCENE2 = ([(0, ELDER, '你回来了，', 30, '空地那边怎么样？'), (1, HERO, '那里有怪物，', 1, '还有奇怪的歌声。')] * 10
          + [(0, ELDER, '歌声……', 30, '')] * 5 + [(1, HERO, '村长？', 1, '')]
          + [(0, ELDER, '那是灵魂之歌。', 30, '传说它能唤醒黑暗。')] * 5 + [(1, HERO, '我一定会查清楚。', 1, '')])
# the level-92 scene (updateScene): 5 pages, 6 narration pages (active2 2), the credits (segments
# 22-33, active2 3, drawCreditsScroll(1)), then 4 + 6 + 16 pages on MD119 before code 9
ENDING = ([(1, HERO, '黑暗终于散去了。', 1, '')] * 5 + [(ZERO, ZERO, '灵魂之歌再次响起，', ZERO, '大陆恢复了平静。')] * 6
          + [(ZERO, ZERO, '黑暗灵魂之歌', ZERO, '')] + [(ZERO, ZERO, '感谢游玩', ZERO, '')] * 4
          + [(ZERO, ZERO, '全剧终', ZERO, '')] + [(1, HERO, '终于回到宁静村了。', 1, '')] * 26)
MT[1].update({1: ''.join(page(*p) for p in SCENE1).encode('utf-8'), 2: ''.join(page(*p) for p in SCENE2).encode('utf-8'),
              92: ''.join(page(*p) for p in ENDING).encode('utf-8')})
# --- end issue 9

# images of the new-game paths: character select, the field set of loadPhaseImages case 23
IMAGES['/chr/2.png'] = IMAGES['/chr/14.png'] = (72, 32)
for i in (1, 2, 3, 4, 13, 14, 15, 16):          # loadChrImages: 1-4 (诺雷) or 13-16 (夜彤)
    IMAGES['/chr/%d.png' % i] = (72, 32)
IMAGES['/bg/1.png'] = IMAGES['/obj/573.png'] = IMAGES['/obj/574.png'] = (20, 20)
IMAGES['/em/0.png'] = IMAGES['/em/1.png'] = (60, 60)   # hero portraits
IMAGES['/em/5.png'] = (10, 10)                          # speech pointer
for i in range(12):                              # enemy image type 1 (12 frames), NPC type 3 (0-3)
    IMAGES['/enemy/%d.png' % i] = (60, 40)
for i in range(29, 35):                          # barImages
    IMAGES['/skill/%d.png' % i] = (87, 16)
for i in (20, 21, 26, 27, 28):                   # iconImages 0-1, hintImages
    IMAGES['/skill/%d.png' % i] = (16, 16)
for i in range(13):                              # uiImages
    IMAGES['/ui/%d.png' % i] = (140, 57)
IMAGES['/ui/6.png'] = (30, 25)                   # name plate: three 10-pixel slices
IMAGES['/ui/8.png'] = (42, 50)                   # dialogue box frame
IMAGES['/ui/r7.png'] = (140, 57)
for i in list(range(2, 9)) + list(range(10, 32)):
    IMAGES['/game/%d.png' % i] = (100, 12)       # badgeFrames, digitImages
for i in range(1, 23):
    IMAGES['/info/%d.png' % i] = (48, 112)       # uiImages2, the field set
# issue 12: the bag's cell frames (uiImages2[13], [14] of the field set: drawScreen draws one a
# cell, 25 pixels apart, and the amount dialog a 22x24 cut), so that the cells do not hide the list
IMAGES['/info/14.png'] = IMAGES['/info/15.png'] = (22, 24)
for i in range(1, 7):
    IMAGES['/item/%d.png' % i] = (18, 18)        # icons of the starting items
for i in range(65, 69):
    IMAGES['/item/%d.png' % i] = (18, 18)        # iconImages3
IMAGES['/menu/13.png'] = IMAGES['/menu/16.png'] = (59, 14)   # prologue footers
SOUNDS += [38, 40, 41]  # prologue text, code 11 and code 10 music
SOUNDS += [1, 8, 11, 13, 14, 15, 18, 19, 22]  # field and combat effects: hurt, hits, death (issue 10)
for i in range(12, 24):
    IMAGES['/enemy/%d.png' % i] = (60, 40)       # enemy image type 2 (issue 10)


# --- issue 11: skills ---
# Detail texts that loadMap reads for screen 17 and its detail list (screen 21): level 7 is /MT18
# (the ten skills of itemCounts), level 8 /MT19 (the four spirits of skillLevels), level 9 /MT20
# (the fifteen attributes). Layout: [int L][L - 1 bytes of 'Name|lines'][NUL].
def detail(s):
    return text(s, tag=len(s.encode('utf-8')) + 1)


SKILLS = ['月华娘娘|召唤月光|加快脚步', '天马之心|向前冲击|击退敌人', '天马之音|冻结周围|敌人', '护身强气|护体|减少伤害',
          '烈火掌|火焰击打|四周的敌人', '烈火球|火球向四方|扩散', '水气术|水柱击退|身边敌人', '冰灰尘|冰尘飞向|视野内敌人',
          '霹雳火|沿路线|落下雷火', '魔风|吸取敌人|生命']
SPIRITS = ['赤火血功|初始之力', '火之精灵|火系技能', '水之精灵|水系技能', '风之精灵|风系技能']
ATTRIBUTES = ['熊的力量', '豹的速度', '体力充沛', '单纯的心', '神之祝福', '致命弱点', '灵巧', '坚韧', '专注', '博学',
              '幸运', '富足', '火之亲和', '水之亲和', '风之亲和']
MT[18] = {k: detail(s) for k, s in enumerate(SKILLS)}
MT[19] = {k: detail(s) for k, s in enumerate(SPIRITS)}
MT[20] = {k: detail(s + '|提升能力') for k, s in enumerate(ATTRIBUTES)}
for i in range(69, 79):
    IMAGES['/item/%d.png' % i] = (18, 18)        # skill icons (itemImages), files 69-78
for i in list(range(5, 13)) + list(range(17, 25)):
    IMAGES['/chr/%d.png' % i] = (72, 32)         # combat maps: attack strips 5-12 / 17-24
for i in range(25, 29):
    IMAGES['/chr/%d.png' % i] = (100, 20)        # combat maps: bubbleImages
for i in range(0, 11):
    IMAGES['/skill/%d.png' % i] = (60, 40)       # spirit skill strips (loadSkillImages)
for i in range(36, 42):
    IMAGES['/skill/%d.png' % i] = (60, 20)       # round 1 beam (stepLoadSkill)
for i in (22, 23, 24, 25, 59, 60):
    IMAGES['/skill/%d.png' % i] = (16, 16)       # combat maps: iconImages 2-5, fontFrames
# Chests of the village (VILLAGE_CHESTS, above MD): a skill scroll (kind 8,
# spirit 1: 火之精灵 with skills 4 烈火掌 and 5 烈火球) on the tile south of the start of the
# character-select game (either hero), and an experience box (kind 13, 8 x 3 = 24: level 3 and a
# skill point) east of the scroll, that the player faces from it (the first scene walks the player along row 11). The default new game (code 11) starts with all
# ten skills at level 6 by code, so MD124 needs none.
# --- end issue 11 ---


# --- issue 19: chapter 1 of the default new game (updateChapter case 1), after chapter 0 on MD124.
# Its trigger (WineData 2226, read when bonus becomes 1) fires at once; as its return map (130)
# differs from its map (124), it loads MD130 and /MT2 record 1. The hero is hidden (cutsceneFlag 0) while
# 黑衣人 (enemies[0], speaker 67) and 影主 (enemies[1], speaker 69) talk and walk on MD130: 12 pages,
# the level entered again at (9, 15), 17 pages; enemies[0] down to row 16, left to 7, right to 8;
# 1 page; enemies[1] down to row 16; 7 pages; enemies[0] left to 2 and up to 9, enemies[1] down to
# 19. Then MD128 at (4, 2): the hero is shown again, loadMessages(7, 1) reads /MT2 entry 6 (16
# pages: the first asks, 1 plays the hints, bgmId 0-10, and 2 skips them). The chapter ends there
# in free play; MD128's south edge leads to the village.
WINE[2226] = [124, 0, 0, 0, 0, 130, 9, 15, 0, 0, 0, 0, 0]
CHAPTER1 = [
    # step 1, 12 pages (the twelfth, animFrame 11, arms the fade from black)
    (ZERO, ZERO, ZERO, '同一时刻，远方的黑石堡。'), (ZERO, 69, ZERO, '你回来了。'), (ZERO, 67, ZERO, '是的，主人。'),
    (ZERO, 69, ZERO, '歌声的源头找到了吗？'), (ZERO, 67, ZERO, '还没有。'), (ZERO, 67, ZERO, '林道上遇到一个少年。'),
    (ZERO, 69, ZERO, '少年？'), (ZERO, 67, ZERO, '他身上有奇怪的力量。'), (ZERO, 69, ZERO, '有意思。'),
    (ZERO, 69, ZERO, '先下去休息吧。'), (ZERO, 67, ZERO, '遵命。'), (ZERO, ZERO, ZERO, '夜深了……'),
    # step 4, 17 pages
    (ZERO, ZERO, ZERO, '第二天清晨。'), (ZERO, 69, ZERO, '昨晚睡得好吗？'), (ZERO, 67, ZERO, '托您的福。'),
    (ZERO, 69, ZERO, '那个少年叫什么？'), (ZERO, 67, ZERO, '听卫兵叫他诺雷。'), (ZERO, 69, ZERO, '诺雷……'),
    (ZERO, 69, ZERO, '他从哪里来？'), (ZERO, 67, ZERO, '宁静村。'), (ZERO, 69, ZERO, '那个小村子？'),
    (ZERO, 67, ZERO, '是的。'), (ZERO, 69, ZERO, '灵魂之歌最后响起的地方。'), (ZERO, 67, ZERO, '您是说……'),
    (ZERO, 69, ZERO, '不要多问。'), (ZERO, 67, ZERO, '是。'), (ZERO, 69, ZERO, '把地图拿来。'),
    (ZERO, 67, ZERO, '马上就去。'), (ZERO, ZERO, ZERO, '黑衣人走下台阶。'),
    # step 9, 1 page; step 12, 7 pages
    (ZERO, 67, ZERO, '地图在这里。'),
    (ZERO, 69, ZERO, '宁静村北边……'), (ZERO, 69, ZERO, '就是这片林子。'), (ZERO, 67, ZERO, '要派人去吗？'),
    (ZERO, 69, ZERO, '你亲自去。'), (ZERO, 67, ZERO, '那个少年呢？'), (ZERO, 69, ZERO, '先看着他。'),
    (ZERO, 67, ZERO, '明白。'),
]
TUTORIAL = [
    # step 19: 1 plays the hints, 2 skips them
    (ZERO, 66, ZERO, '诺雷，要听听冒险的诀窍吗？（按1听，按2跳过）'),
    (ZERO, 66, ZERO, '左软键打开系统菜单，可以存档。'),      # step 21, bgmId 0
    (ZERO, 66, ZERO, '快捷栏里是你的技能。'),                # step 25
    (ZERO, 66, ZERO, '右软键打开游戏菜单。'),                # step 27, screen 13
    (ZERO, 66, ZERO, '这里分配属性点。'), (ZERO, 66, ZERO, '升级时会得到属性点。'),   # step 29, bgmId 1
    (ZERO, 66, ZERO, '这一栏是力量。'), (ZERO, 66, ZERO, '这一栏是敏捷。'),            # steps 31, 33
    (ZERO, 66, ZERO, '这一栏是体力。'),                                               # step 35
    (ZERO, 66, ZERO, '确定后能力就会提升。'), (ZERO, 66, ZERO, '记得常来看看。'),      # step 37, bgmId 5
    (ZERO, 66, ZERO, '下一页是装备。'),                      # step 39
    (ZERO, 66, ZERO, '装备能让你变强。'),                    # step 45
    (ZERO, 66, ZERO, '1、3、7、9、0使用快捷栏。'),           # step 47
    (ZERO, 66, ZERO, '技能用过要等一会儿。'),                # step 51
    (ZERO, 66, ZERO, '好了，去村子里看看吧。'),              # step 55
]
MT[2].update({1: ''.join(page(a, b, line, c) for a, b, c, line in CHAPTER1).encode('utf-8'),
              6: ''.join(page(a, b, line, c) for a, b, c, line in TUTORIAL).encode('utf-8')})
MT[3][30] = page(0, 66, '歇一会儿再出发吧，', 30, '村子就在南边。').encode('utf-8')
MT[31][68] = text('影主')
MT[23].update({127: text('诺雷的家'), 129: text('黑石堡')})
MD[130] = md(130, npcs=[npc(8, 10, 67), npc(10, 12, 69)], npc_images=(3,) + (0,) * 9)
MD[128] = md(128, exits=[[1, 5, 6, 101, 6, 12, 0]], npcs=[npc(4, 4, 66, direction=0, idle_text=31)],
             npc_images=(3,) + (0,) * 9)
MAPS.update({130: field(20, 22), 128: field(12, 16, border=True, gaps=((5, 15), (6, 15)))})
SOUNDS += [37]  # chapter 1 music (frameCounter 7)
# --- end issue 19 ---

# --- issue 22: chapters 2-6 of the default new game and the hand-over to the normal game. Each
# chapter's trigger (WineData 2226 + (bonus - 1) * 13) is read when the chapter before ends:
# map, x1, y1, x2, y2, return map, x, y, facing, -, -, -, kind. A return map other than the map
# loads that level and /MT2 record bonus - 1 (bonus 2 and 3 both read record 2).
WINE.update({
    2239: [101, ELDER, 0, 0, 0, 125, 1, 4, 3, 0, 0, 0, 4],   # 2: talk to the elder (id 11) in the village
    2252: [125, 1, 34, 1, 0, 131, 12, 16, 0, 0, 0, 0, 3],    # 3: one 回复药 held (the clearing's chest at (9, 2))
    2265: [131, 0, 0, 0, 0, 132, 9, 16, 0, 0, 0, 0, 0],      # 4: at once, after chapter 3
    2278: [132, 0, 0, 0, 0, 132, 0, 0, 0, 0, 0, 0, 0],       # 5: at once, on chapter 4's level
    2291: [132, 0, 0, 0, 0, 133, 10, 14, 0, 0, 0, 0, 0],     # 6: at once, after chapter 5
    2304: [101, 0, 0, 0, 0, 101, 0, 0, 0, 0, 0, 0, 0],       # 7: at once in the village: a new game
})
# Chapter 2 has no script: its trigger loads the clearing, and the set-up after it swaps the
# weapon for /MT13 entry 22 (handleEvent(2, 22, 1)) and hands on to the item trigger of chapter 3.
MT[13][22] = item('见习法杖|夜彤的木杖', 4, 0, 10, 1, icon=2)
GUARD = 70                                   # speaker of the guards (/MT31 entry 69)


def say(speaker, *lines):
    """Pages of one speaker: the hero with his portrait, others with the pointer over them."""
    return [(1, 1, ZERO, t) if speaker == HERO else (ZERO, speaker, 1 if speaker != ZERO else ZERO, t) for t in lines]


# Chapter 3 on MD131 (/MT2 record 2): pages for the steps 5, 9, 12, 19, 34 (1 each), 36 (5), 44
# (1), 53 (7) and 56 (3). units[0] is the 卫队长, enemies[0] 黑衣人, [1] 影主 (shown at step 36),
# [2] 艾琳 (hidden at step 12, shown at step 55).
CHAPTER3 = (say(67, '找到了，就是这里。') + say(67, '那个女孩呢？') + say(66, '你……你要干什么？')
            + say(68, '不好，艾琳被抓走了！') + say(67, '主人，人已经带到。')
            + say(69, '做得好。') + say(67, '她真的听得见歌声？') + say(69, '灵魂之歌选中了她。')
            + say(67, '卫兵追来了。') + say(69, '让他们来吧。') + say(68, '站住！放开艾琳！')
            + say(69, '区区卫兵。') + say(68, '你们到底是什么人？') + say(69, '黑暗的使者。')
            + say(68, '艾琳是村子的人！') + say(67, '少废话。') + say(68, '大家准备！')
            + say(69, '到黑石堡前来吧。') + say(66, '卫队长，小心！') + say(68, '别怕，我们来救你！')
            + say(ZERO, '卫队追向黑石堡……'))
# Chapter 4 on MD132 (/MT2 record 3): steps 0 (3), 5 (11), 9 (1), 13 (5), 17 (1), 21 (5), 25 (1),
# 29 (2), 33 (1), 36 (1), 44 (11), 56 (1), 61 (1). units[0..5] the 卫队长 and his guards,
# enemies[0] 艾琳, [1] 影主 (leaves with her at step 43), [2] 黑衣人 (gone when the 卫队长 is
# cursed at step 49); [3..5] wait hidden for chapter 5.
CHAPTER4 = (say(ZERO, '黑石堡前。') + say(68, '就是这里了。') + say(GUARD, '城门开着……')
            + say(67, '你们来得正好。') + say(68, '艾琳在哪里？') + say(67, '就在那边。') + say(66, '救救我！')
            + say(68, '放了她！') + say(67, '凭你们？') + say(GUARD, '我们有六个人！') + say(67, '人多没有用。')
            + say(68, '那就试试看。') + say(67, '主人马上就到。') + say(68, '大家守住阵形。')
            + say(GUARD, '是！') + say(68, '左边的人跟我来。') + say(GUARD, '明白。') + say(68, '右边的守住。')
            + say(GUARD, '交给我们吧。') + say(68, '小心黑衣人。') + say(GUARD, '队长，有动静！')
            + say(68, '都别动。') + say(GUARD, '是风声吗？') + say(68, '不，是脚步声。') + say(67, '他来了。')
            + say(68, '准备迎战！') + say(68, '围住他们！') + say(67, '主人，他们就在这里。') + say(67, '我去收拾他们。')
            + say(68, '来吧！') + say(69, '女孩我带走了。')
            + say(68, '影主带着艾琳不见了！') + say(GUARD, '黑衣人还在这里。') + say(67, '主人自有安排。')
            + say(68, '把艾琳还回来！') + say(67, '你们追不上的。') + say(GUARD, '围紧了！') + say(67, '一群凡人。')
            + say(68, '投降吧。') + say(67, '让你尝尝黑暗的滋味。') + say(GUARD, '队长小心！') + say(68, '我不怕你。')
            + say(GUARD, '队长，你的样子……') + say(68, '我还撑得住。'))
# Chapter 5 on MD132 again (/MT2 record 4; its trigger names the same map): steps 1 (3), 3 (2),
# 5 (2), 12 (1), 14 (5), 16 (2). enemies[3] 影主 comes back, [4] his shadow, [5] 艾琳.
CHAPTER5 = (say(69, '诅咒的滋味如何？') + say(68, '是你干的！') + say(69, '这只是开始。')
            + say(68, '艾琳在哪里？') + say(69, '她很安全。') + say(68, '把她还给我们！') + say(69, '那就看好了。')
            + say(66, '卫队长！') + say(69, '灵魂之歌在她身上。') + say(69, '我要的只是歌声。') + say(66, '我不会帮你的。')
            + say(68, '放开她！') + say(69, '歌声会替她回答。') + say(66, '歌声……在回应我。') + say(ZERO, '一道光芒划破了黑暗……'))
# Chapter 6 on MD133 (/MT2 record 5): steps 1, 10 (1 each), 13 (6), 18 (3), 20, 22 (1 each), the
# hero's choice at step 31 (text 49, /chr/2, /chr/14 and /info/10), 33 (12), 39 (16), 44 (27),
# then one narration page for each of the three flashes (steps 46-53). enemies[0] 艾琳, [1] 村长,
# [2] the hero, [3] a guard, [4] 黑衣人 (gone at step 17); [5] 影主 and [6] a guard walk in at
# steps 37-43; units[0] is the 卫队长.
CHAPTER6 = (say(ZERO, '村子北边的古老祭坛。') + say(67, '仪式就要开始了。')
            + say(HERO, '住手！') + say(67, '又是你们。') + say(65, '放了艾琳！') + say(67, '来得正好。')
            + say(HERO, '艾琳，别怕！') + say(66, '诺雷！')
            + say(HERO, '黑衣人逃走了。') + say(65, '艾琳，你没事吧？') + say(66, '我没事。')
            + say(HERO, '卫队长呢？') + say(68, '我在这里……')
            + say(65, '诺雷，夜彤，', '你们谁去？') + say(HERO, '我去。') + say(65, '一路上要小心。') + say(68, '我的诅咒……')
            + say(65, '只有灵魂之歌能解开。') + say(HERO, '那我去找。') + say(65, '路途遥远。') + say(66, '我也想帮忙。')
            + say(65, '你留在村里。') + say(68, '带上我的剑。') + say(HERO, '谢谢。')
            + say(69, '说得好听。') + say(68, '影主！') + say(69, '诅咒会慢慢吞噬你。') + say(HERO, '我一定会解开它。')
            + say(69, '试试看吧。') + say(65, '别中了他的计。') + say(69, '灵魂之歌会找到主人的。') + say(66, '它不会选你。')
            + say(69, '走着瞧。') + say(65, '你想怎样？') + say(69, '今天只是来看看。') + say(HERO, '下次不会放过你。')
            + say(69, '我等着。') + say(66, '他要走了。') + say(65, '由他去吧。') + say(68, '总有一天……')
            + say(GUARD, '村长！') + say(65, '怎么了？') + say(GUARD, '影主已经走了。') + say(65, '好。')
            + say(65, '回村以前，', '听我说一件事。', '很久以前，', '灵魂之歌守护着大陆。', '后来歌声沉寂了，', '黑暗就来了。')
            + say(HERO, '歌声去了哪里？') + say(65, '没有人知道。') + say(66, '可我听见了。') + say(65, '那就是线索。')
            + say(68, '影主也在找它。') + say(65, '所以要快。') + say(HERO, '我明白了。')
            + say(65, '先去村里准备，', '村里的人会帮你。') + say(66, '药师有药，') + say(68, '铁匠能打剑。')
            + say(65, '东边的空地', '有怪物出没，', '正好练练身手。') + say(66, '我等你回来。') + say(65, '去吧，孩子。')
            + say(HERO, '我出发了！') + say(ZERO, '黑暗中，歌声再次响起……', '新的旅程即将开始', '林间小村'))
MT[2].update({k: ''.join(page(a, b, line, c) for a, b, c, line in pages).encode('utf-8')
              for k, pages in ((2, CHAPTER3), (3, CHAPTER4), (4, CHAPTER5), (5, CHAPTER6))})
MT[31][GUARD - 1] = text('卫兵')
MT[23].update({130: text('林边营地'), 131: text('黑石堡前'), 132: text('古老祭坛')})
# The levels share one open 24x20 map. Units: one monster record and sprite set as on MD124,
# placements (x, y, kind, group, level, record, threshold). The start tiles put the target of every
# stepItem and stepActor ahead of its walker, on its axis and in its direction.
ONE_KIND = dict(monsters=[[0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1]], spritesets=[[1, 2, 0, 0, 0]],
                npc_images=(3,) + (0,) * 9)
MD[131] = md(131, units=[[16, 6, 0, 0, 1, 0, 0]], npcs=[npc(10, 2, 67), npc(22, 17, 69, visible=0), npc(6, 5, 66)],
             **ONE_KIND)
MD[132] = md(131, units=[[x, 14, 0, 0, 1, 0, 0] for x in range(6, 12)],
             npcs=[npc(9, 4, 66), npc(14, 5, 69), npc(12, 8, 67), npc(9, 8, 69, visible=0), npc(12, 10, 69, visible=0),
                   npc(12, 8, 66, visible=0)], **ONE_KIND)
MD[133] = md(131, units=[[7, 8, 0, 0, 1, 0, 0]],
             npcs=[npc(5, 12, 66, visible=0), npc(1, 5, 65, visible=0), npc(3, 7, 1, visible=0), npc(10, 3, GUARD, visible=0),
                   npc(8, 6, 67), npc(14, 5, 69), npc(15, 7, GUARD)], **ONE_KIND)
MAPS[131] = field(24, 20)
SOUNDS += [20, 42]  # effect 20 (chapters 4 and 5) and the music of frameCounter 12
# --- end issue 22 ---

def write(path, data):
    full = OUT + path
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


if __name__ == '__main__':
    for path, (w, h) in sorted(IMAGES.items()):
        write(path, png(w, h, GREYS.get(path.split('/')[1], 128)))
    for n in SOUNDS:
        write('/snd/%d.mid' % n, MIDI)
    for n, entries in MT.items():
        write('/MT%d.dat' % n, mt(entries))
    for n, data in MD.items():
        write('/MD%d.dat' % n, data)
    for n, data in MAPS.items():
        write('/Map%d.dat' % n, data)
    if WINE:
        write('/WineData.dat', wine(WINE))
