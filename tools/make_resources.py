#!/usr/bin/env python3
"""Writes the placeholder resources under src/main/resources: blank art (indexed PNGs with one
grey palette entry, so the palette rewrite of ImageCodec has a PLTE chunk to work on) and the
smallest MIDI files. Run from the project root: python3 tools/make_resources.py"""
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
for i in (10, 11, 12, 13, 19, 20):
    IMAGES['/game/%d.png' % i] = (100, 12)
for i in (2, 4, 5, 6, 7, 9, 10, 11, 13, 14, 15, 16, 20, 21):
    IMAGES['/info/%d.png' % i] = (48, 112)
SOUNDS = [2, 3, 4, 7, 9, 30]


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def png(w, h):
    raw = b''.join(b'\0' + b'\0' * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(GREY)) + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


MIDI = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
        + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00')


def write(path, data):
    full = OUT + path
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


for path, (w, h) in sorted(IMAGES.items()):
    write(path, png(w, h))
for n in SOUNDS:
    write('/snd/%d.mid' % n, MIDI)
