#!/usr/bin/env python3
"""Regenerates the app's built-in data in src/main/assets (placeholder art, sample packs, demos).

Run from anywhere: python3 build/make-assets.py. Needs only python3 (PNGs and zips are written by
hand, with fixed timestamps, so reruns give the same bytes); the music needs ffmpeg with libvorbis.
"""
import io, math, os, shutil, struct, subprocess, zipfile, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets")
NATIVE_PACKS = ["christmas", "jungle", "newstickman", "puppet", "common", "stickman"]  # SceneManager.getNativePacks
MUSIC = {"adventure": 440, "mcdonald": 523, "playful": 659, "space": 330}  # SoundMethodDialog.MusicAdapter
T = 6  # bone thickness in px


def png(w, h, rgb, shape="rect", chunks=b""):
    """One solid shape: a w x h rectangle, or the largest circle in it; the rest transparent."""
    r, g, b = (int(rgb[i:i + 2], 16) for i in (1, 3, 5))
    rows = []
    for y in range(h):
        row = bytearray(b"\0")
        for x in range(w):
            inside = shape == "rect" or (x + .5 - w / 2) ** 2 + (y + .5 - h / 2) ** 2 <= (min(w, h) / 2) ** 2
            row += bytes((r, g, b, 255)) if inside else b"\0\0\0\0"
        rows.append(bytes(row))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    extra = b"".join(chunk(kind, data) for kind, data in chunks)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0)) + extra
            + chunk(b"IDAT", zlib.compress(b"".join(rows), 9)) + chunk(b"IEND", b""))


def nine_patch(w, h, rgb):
    """A solid rectangle as a compiled nine-patch (what aapt makes of a .9.png): its npTc chunk
    stretches the middle third both ways; no padding, every region "no colour" (1)."""
    xs, ys = (w // 3, w - w // 3), (h // 3, h - h // 3)
    np_tc = (struct.pack(">bBBBII", 0, 2, 2, 9, 0, 0) + struct.pack(">iiiiI", 0, 0, 0, 0, 0)
             + struct.pack(">4i", *xs, *ys) + struct.pack(">9I", *[1] * 9))
    return png(w, h, rgb, chunks=[(b"npTc", np_tc)])


def zipped(entries):
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
        for name, data in entries:
            info = zipfile.ZipInfo(name, (2020, 1, 1, 0, 0, 0))
            info.compress_type = zipfile.ZIP_DEFLATED
            z.writestr(info, data if isinstance(data, bytes) else data.encode())
    return buf.getvalue()


def put(path, data):
    path = os.path.join(ROOT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data if isinstance(data, bytes) else data.encode())


# A stick figure: id -> (parent, x, y, semantic name), base point 0 at the hip, y down.
# Every limb has length L, the body B, the head edge H (its art is an H x H circle).
def figure(L, B, H):
    a, b = L * 3 // 5, L * 4 // 5  # a 3-4-5 triangle keeps the sloped bones exactly L long
    return {0: (None, 0, 0, None), 1: (0, 0, -B, None), 2: (1, 0, -B - H, "head"),
            3: (1, -a, -B + b, None), 4: (3, -2 * a, -B + 2 * b, None),
            5: (1, a, -B + b, None), 6: (5, 2 * a, -B + 2 * b, None),
            7: (0, -a, b, None), 8: (7, -a, b + L, None),
            9: (0, a, b, None), 10: (9, a, b + L, None)}


EDGES = [(0, 1, "body", 2), (1, 2, "head", 3), (1, 3, "limb", 1), (3, 4, "limb", 1), (0, 7, "limb", 1),
         (7, 8, "limb", 1), (1, 5, "limb", 4), (5, 6, "limb", 4), (0, 9, "limb", 4), (9, 10, "limb", 4)]


def points_xml(pts, limits=""):
    """limits: attributes added to every point but the base (rotation limits)."""
    out = []
    for i, (par, x, y, name) in pts.items():
        link = 'base="true"' if par is None else 'par="%d"%s' % (par, limits)
        out.append('<point id="%d" x="%g" y="%g" %s%s/>' % (i, x, y, link, ' name="%s"' % name if name else ""))
    return "".join(out)


def unit_files(full, pts, edges, art, thumb, kind="", limits=""):
    """model.xml, assets.xml, art and thumb of one item; both XML files carry the item's full name.
    edges: (start, end, bitmap, x_offset, y_offset, weight); kind: the unit's type attribute."""
    model = '<unit%s name="%s">%s</unit>\n' % (kind, full, points_xml(pts, limits))
    assets = "<assets><unit name=\"%s\">%s</unit></assets>\n" % (full, "".join(
        '<edgeAsset start="%d" end="%d" bm="%s" x_offset="%g" y_offset="%g" weight="%d"/>' % e for e in edges))
    return [("model.xml", model), ("assets.xml", assets)] + art + [("thumb.png", thumb)]


def item_files(full, L, B, H, colours):
    """A stick figure item (figure(L, B, H) with the EDGES art)."""
    art = {"body": png(B + T, T, colours[1]), "head": png(H, H, colours[0], "circle"), "limb": png(L + T, T, colours[2])}
    edges = [(s, e, bm + ".png", 0 if bm == "head" else -T / 2, -H / 2 if bm == "head" else -T / 2, w) for s, e, bm, w in EDGES]
    return unit_files(full, figure(L, B, H), edges, [(k + ".png", v) for k, v in art.items()],
                      png(32, 32, colours[0], "circle"))


def common_items():
    """The common pack: a square (the one figure that may be a mask, Masks.maskable), a speech
    bubble (type "bubble", its art a nine-patch) and a tentacle whose joints have rotation limits
    (radians, min in [-pi/2, 0], max in [0, pi/2]) for the kinematics screen."""
    def files(full, pts, edges, art, colour, kind="", limits=""):
        return unit_files(full, pts, [e + (1,) for e in edges], art, png(32, 32, colour), kind, limits)
    square = files("common:square", {0: (None, 0, 0, None), 1: (0, 30, 0, None)}, [(0, 1, "square.png", -30, -30)],
                   [("square.png", png(60, 60, "#00acc1"))], "#00acc1")
    bubble = files("common:bubble", {0: (None, 0, 0, None), 1: (0, 60, 0, None)}, [(0, 1, "bubble.png", 0, 0)],
                   [("bubble.png", nine_patch(24, 24, "#fff59d"))], "#fff59d", ' type="bubble"')
    chain = {0: (None, 0, 0, None)}
    for i in range(1, 6):
        chain[i] = (i - 1, 0, -25 * i, None)
    tentacle = files("common:tentacle_constrained", chain, [(i - 1, i, "limb.png", -T / 2, -T / 2) for i in range(1, 6)],
                     [("limb.png", png(25 + T, T, "#8e24aa"))], "#8e24aa", limits=' minRotation="-0.5" maxRotation="0.5"')
    return {"square": square, "bubble": bubble, "tentacle_constrained": tentacle}


PACKS = {"christmas": ("Christmas", "#c62828"), "jungle": ("Jungle", "#2e7d32"), "newstickman": ("New stickman", "#1565c0"),
         "puppet": ("Puppet", "#f9a825"), "common": ("Common", "#757575")}


def pose(pts, hip, turns):
    """Absolute points: each listed point turns (degrees) with its whole subtree about its parent."""
    out, ang = {}, {}
    for i, (par, x, y, name) in pts.items():
        if par is None:
            out[i], ang[i] = (hip[0] + x, hip[1] + y, None, name), 0
            continue
        a = ang[par] + math.radians(turns.get(i, 0))
        dx, dy = x - pts[par][1], y - pts[par][2]
        px, py = out[par][0], out[par][1]
        out[i] = (round(px + dx * math.cos(a) - dy * math.sin(a), 2), round(py + dx * math.sin(a) + dy * math.cos(a), 2), par, name)
        ang[i] = a
    return {i: (p[2], p[0], p[1], p[3]) for i, p in out.items()}


def scene(frames):
    """The scene model.xml as SceneHelper.parseSceneModel reads it; frames = [[(name, arrange, points)]]."""
    body = "".join('<frame id="%d" bg_name="#ffffff">%s</frame>' % (n, "".join(
        '<unit name="%s" type="unit" flipped="false" arrange="%d" scale="1.0" alpha="1.0" state="0">%s</unit>'
        % (u, arr, points_xml(p)) for u, arr, p in units)) for n, units in enumerate(frames))
    return "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><scene w=\"640\" h=\"480\">%s</scene>" % body


def ats(name, frames):
    white = png(80, 80, "#ffffff")
    return zipped([("model.xml", scene(frames)), ("thumb.png", white), ("thumb_big.png", png(100, 150, "#ffffff")),
                   ("metadata.txt", '{"mName":"%s","mContentVersion":0,"mCreatedAt":0}' % name)])


MAN = (30, 50, 30, ("#d32f2f", "#1976d2", "#388e3c"))  # limb, body, head; colours head, body, limb
KID = (20, 35, 24, ("#f57c00", "#7b1fa2", "#00897b"))
ROBOT = (30, 50, 30, ("#616161", "#5d4037", "#fbc02d"))


def main():
    # native packs: every name in getNativePacks needs a manifest; "stickman" holds two items
    # each pack has its name (translate_en.xml) and thumbnail; only "common" holds items
    for pack in NATIVE_PACKS:
        if pack != "stickman":
            name, colour = PACKS[pack]
            items = common_items() if pack == "common" else {}
            put("scenes/%s/manifest.xml" % pack, "<manifest><items>%s</items></manifest>\n" % "".join(
                '<item sname="%s" fullname="%s:%s"/>' % (sname, pack, sname) for sname in items) if items else "<manifest/>\n")
            names = {"square": "Square", "bubble": "Speech bubble", "tentacle_constrained": "Tentacle"} if items else {}
            put("scenes/%s/translate_en.xml" % pack, '<resources><string name="pack_name">%s</string>%s</resources>\n' % (
                name, "".join('<string name="%s">%s</string>' % kv for kv in names.items())))
            put("scenes/%s/thumb_hdpi.png" % pack, png(64, 64, colour))
            for sname, files in items.items():
                for fname, data in files:
                    put("scenes/%s/%s/%s" % (pack, sname, fname), data)
    put("scenes/stickman/manifest.xml", '<manifest><items>'
        '<item sname="stickman" fullname="stickman:stickman" faceable="true"/>'
        '<item sname="kid" fullname="stickman:kid" faceable="true"/></items></manifest>\n')
    put("scenes/stickman/translate_en.xml", '<resources><string name="pack_name">Stickman</string></resources>\n')
    put("scenes/stickman/thumb_hdpi.png", png(64, 64, "#455a64"))
    for sname, (L, B, H, col) in (("stickman", MAN), ("kid", KID)):
        for fname, data in item_files("stickman:" + sname, L, B, H, col):
            put("scenes/stickman/%s/%s" % (sname, fname), data)

    # embedded external pack: its folder name must contain a dot, the asset is <mSysName>.atp
    robot = zipped(item_files("sample.pack:robot", *ROBOT[:3], ROBOT[3]))
    put("packs/sample.pack.atp", zipped([
        ("meta.txt", '{"mHumanName":"Sample","mSysName":"sample.pack","mAuthor":"","version":1}'),
        ("manifest.xml", '<manifest><items><item sname="robot" fullname="sample.pack:robot" faceable="true"/></items></manifest>'),
        ("translate_en.xml", '<resources><string name="pack_name">Sample</string></resources>'),
        ("logo.png", png(64, 64, "#6d4c41")),
        ("items/robot.ati", robot),
        ("bgs/hill.zip", zipped([("bg.png", png(640, 480, "#8d6e63")), ("thumb.png", png(32, 32, "#8d6e63")),
                                 ("meta.txt", '{"author":"Sample author"}')]))]))

    # demos: ~white.ats (two empty white frames: the movie generator needs two), one demo scene and ~effects.ats
    put("demos/~white.ats", ats("~white", [[], []]))
    man, kid = figure(*MAN[:3]), figure(*KID[:3])
    put("demos/demo_stickman.ats", ats("demo_stickman", [
        [("stickman:stickman", 1, pose(man, (260, 300), {})), ("stickman:kid", 2, pose(kid, (400, 330), {}))],
        [("stickman:stickman", 1, pose(man, (300, 300), {5: -90, 6: -40, 3: 40, 7: 20, 9: -20})),
         ("stickman:kid", 2, pose(kid, (400, 330), {3: 80, 4: 40, 5: -80, 6: -40}))]]))

    # ~effects.ats: the scene that WhatsNewFragment loops; the stickman waves across three frames
    put("demos/~effects.ats", ats("~effects", [
        [("stickman:stickman", 1, pose(man, (320, 300), {}))],
        [("stickman:stickman", 1, pose(man, (320, 300), {5: -90, 6: -40}))],
        [("stickman:stickman", 1, pose(man, (320, 300), {5: -120, 6: -80, 3: 40}))]]))

    # built-in backgrounds: bgs/<pack>/<name>/ holds thumb.png and bg.svg ("common") or bg.png (others)
    put("bgs/common/sky/bg.svg", '<svg xmlns="http://www.w3.org/2000/svg" width="640" height="480" viewBox="0 0 640 480">'
        '<rect width="640" height="480" fill="#4fc3f7"/></svg>\n')
    put("bgs/common/sky/thumb.png", png(32, 32, "#4fc3f7"))
    put("bgs/jungle/grass/bg.png", png(640, 480, "#43a047"))
    put("bgs/jungle/grass/thumb.png", png(32, 32, "#43a047"))

    # help pages: HtmlTutorial unpacks help/<name>.zip and shows <name>.html (plain placeholders)
    for name, title in (("license", "Licence"), ("editor_tutorial", "Editor tutorial"),
                        ("multiframed_tutorial", "Frames tutorial")):
        for lang in ("en", "ru"):
            page = "%s_%s" % (name, lang)
            put("help/%s.zip" % page, zipped([(page + ".html", "<html><head><title>%s</title></head><body><h1>%s</h1>"
                                               "<p>This help page is a placeholder.</p></body></html>\n" % (title, title))]))

    # predefined faces (PredefinedFaces lists assets/faces/<scene>/ and decodes each file)
    put("faces/stickman/face_1.png", png(30, 30, "#fdd835", "circle"))
    put("faces/stickman/face_2.png", png(30, 30, "#f06292", "circle"))

    # built-in songs: music/<key>.ogg, one second of a sine tone each
    if shutil.which("ffmpeg"):
        os.makedirs(os.path.join(ROOT, "music"), exist_ok=True)
        for key, hz in MUSIC.items():
            subprocess.run(["ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=%d:duration=1" % hz,
                            "-ac", "1", "-ar", "22050", "-c:a", "libvorbis", "-q:a", "0", "-fflags", "+bitexact",
                            "-flags:a", "+bitexact", "-map_metadata", "-1", os.path.join(ROOT, "music", key + ".ogg")],
                           check=True)
    else:
        print("ffmpeg not found: assets/music/*.ogg not (re)generated")

    # res/raw: the item editor's templates (EditorLandingActivity: version.txt, <N>.version, *.ati;
    # "naked" and "snowman" are free, any other name is locked) and the export's notification sound
    raw = os.path.join(ROOT, "..", "res", "raw")
    os.makedirs(raw, exist_ok=True)
    templates = [("version.txt", "1"), ("1.version", "")]
    for name, (L, B, H, col) in (("naked", MAN), ("snowman", KID), ("knight", ROBOT)):
        templates.append((name + ".ati", zipped(item_files("@:" + name, L, B, H, col))))
    with open(os.path.join(raw, "templates.zip"), "wb") as f:
        f.write(zipped(templates))
    if shutil.which("ffmpeg"):
        subprocess.run(["ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=880:duration=0.2",
                        "-ac", "1", "-ar", "22050", "-c:a", "libvorbis", "-fflags", "+bitexact", "-flags:a",
                        "+bitexact", "-map_metadata", "-1", os.path.join(raw, "beep.ogg")], check=True)


if __name__ == "__main__":
    main()
