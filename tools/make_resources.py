#!/usr/bin/env python3
"""Writes the resources under src/main/resources: blank art (indexed PNGs with one grey palette
entry, so the palette rewrite of ImageCodec has a PLTE chunk to work on), the smallest MIDI files
and the data files the loaders read (layouts in shared/data-formats.md). Run from the project root:
python3 tools/make_resources.py"""
import os, struct, zlib

OUT = 'src/main/resources'
GREY = (128, 128, 128)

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

# /MT<n>.dat text files: entry k of the index is [length LE][offset LE]; a record is
# [int][UTF-8 text][NUL] and length counts all three. Lines of a page text are split on '|'.
TEXTS = {
    29: [
        '',
        '',
        '',
        # id 4, help "story"
        '黑暗笼罩大陆，|古老的灵魂之歌|再次响起。|你将踏上旅途，|寻找歌声的来源。|'
        '沿途帮助村民，|完成他们的委托，|击退路上的怪物，|收集道具与金钱，|'
        '一步步变强，|揭开黑暗的真相。|祝你好运！',
        # id 5, help "controls"
        '移动: 方向键或2,4,6,8|对话/拾取/攻击: OK或5|快捷栏: 1,3,7,9,0|'
        '左软键: 任务|右软键: 菜单|菜单中: 方向键选择|OK确定, 右软键返回|设置: 声音与速度',
        # id 6, help "aim"
        '和村民对话接受任务，|完成任务获得奖励。|打倒怪物获得经验，|升级提升能力。|'
        '在旅馆休息恢复体力，|在铁匠铺强化装备。',
    ],
}


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def png(w, h):
    raw = b''.join(b'\0' + b'\0' * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(GREY)) + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


MIDI = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
        + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00')


def mt(records):
    index, body = b'', b''
    base = 8 * len(records)
    for k, text in enumerate(records):
        rec = struct.pack('<i', k) + text.encode('utf-8') + b'\0'
        index += struct.pack('<ii', len(rec), base + len(body))
        body += rec
    return index + body


def write(path, data):
    full = OUT + path
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


for path, (w, h) in sorted(IMAGES.items()):
    write(path, png(w, h))
for n in SOUNDS:
    write('/snd/%d.mid' % n, MIDI)
for n, records in TEXTS.items():
    write('/MT%d.dat' % n, mt(records))
