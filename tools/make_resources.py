#!/usr/bin/env python3
"""Writes the resources under src/main/resources: blank art (indexed PNGs with one grey palette
entry, so the palette rewrite of ImageCodec has a PLTE chunk to work on), the smallest MIDI files
and the data files the loaders read (layouts in shared/data-formats.md). Run from the project root:
python3 tools/make_resources.py"""
import os, struct, zlib

OUT = 'src/main/resources'
GREY = (128, 128, 128)


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def png(w, h):
    raw = b''.join(b'\0' + b'\0' * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(GREY)) + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


MIDI = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
        + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00')


def text(s, tag=0):
    """A text record: [int][UTF-8][NUL]."""
    return struct.pack('<i', tag) + s.encode('utf-8') + b'\0'


def mt(records):
    """An /MT file: entry k of the index is [length LE][offset LE], then the records."""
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

# /MT<n>.dat files as lists of records
MT = {
    29: [
        text(''),
        text(''),
        text(''),
        # id 4, help "story"
        text('黑暗笼罩大陆，|古老的灵魂之歌|再次响起。|你将踏上旅途，|寻找歌声的来源。|'
             '沿途帮助村民，|完成他们的委托，|击退路上的怪物，|收集道具与金钱，|'
             '一步步变强，|揭开黑暗的真相。|祝你好运！'),
        # id 5, help "controls"
        text('移动: 方向键或2,4,6,8|对话/拾取/攻击: OK或5|快捷栏: 1,3,7,9,0|'
             '左软键: 任务|右软键: 菜单|菜单中: 方向键选择|OK确定, 右软键返回|设置: 声音与速度'),
        # id 6, help "aim"
        text('和村民对话接受任务，|完成任务获得奖励。|打倒怪物获得经验，|升级提升能力。|'
             '在旅馆休息恢复体力，|在铁匠铺强化装备。'),
    ],
}
MD = {}      # level number -> md(...) bytes
MAPS = {}    # map number -> mapfile(...) bytes
WINE = {}    # WineData offset -> values


def write(path, data):
    full = OUT + path
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


if __name__ == '__main__':
    for path, (w, h) in sorted(IMAGES.items()):
        write(path, png(w, h))
    for n in SOUNDS:
        write('/snd/%d.mid' % n, MIDI)
    for n, records in MT.items():
        write('/MT%d.dat' % n, mt(records))
    for n, data in MD.items():
        write('/MD%d.dat' % n, data)
    for n, data in MAPS.items():
        write('/Map%d.dat' % n, data)
    if WINE:
        write('/WineData.dat', wine(WINE))
