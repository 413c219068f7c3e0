#!/usr/bin/env python3
"""Scene maker (stand-in for a phone's camera, stubs/): writes a recording in RawRecorder's
format (raw.bin + frames.csv) that the CameraX stand-in replays. A volleyball court seen in
perspective, two players (dark upright blocks) walking, and a bright ball flying an arc.

usage: scene.py DIR [--seconds S] [--darken-after S] [--size WxH]
Also writes DIR/points.json: the court points' pixel positions, for calibration runs."""
import argparse, json, math, os

p = argparse.ArgumentParser()
p.add_argument("dir")
p.add_argument("--seconds", type=float, default=4.0)
p.add_argument("--darken-after", type=float, default=None)
p.add_argument("--size", default="640x360")
a = p.parse_args()
W, H = (int(v) for v in a.size.split("x"))
CW, CH = (W + 1) // 2, (H + 1) // 2
FPS, EXPOSURE, ISO, SKEW = 30, 8_000_000, 400, 10_000_000
os.makedirs(a.dir, exist_ok=True)

# Court plane (metres, x along 18 m, y across 9 m) to pixels: a fixed homography.
Hm = [[30.0, 6.0, 50.0], [0.0, -18.0, 300.0], [0.0, 0.035, 1.0]]
def proj(x, y):
    u = Hm[0][0] * x + Hm[0][1] * y + Hm[0][2]
    v = Hm[1][0] * x + Hm[1][1] * y + Hm[1][2]
    w = Hm[2][0] * x + Hm[2][1] * y + Hm[2][2]
    return u / w * W / 640, v / w * H / 360
POINTS = {"c_ln": (0, 0), "c_lf": (0, 9), "c_rn": (18, 0), "c_rf": (18, 9), "m_n": (9, 0), "m_f": (9, 9),
          "a_ln": (6, 0), "a_lf": (6, 9), "a_rn": (12, 0), "a_rf": (12, 9)}
LINES = [((0, 0), (18, 0)), ((0, 9), (18, 9)), ((0, 0), (0, 9)), ((18, 0), (18, 9)),
         ((9, 0), (9, 9)), ((6, 0), (6, 9)), ((12, 0), (12, 9))]

floor = bytearray([100]) * (W * H)
for (x0, y0), (x1, y1) in LINES:
    for k in range(401):
        u, v = proj(x0 + (x1 - x0) * k / 400, y0 + (y1 - y0) * k / 400)
        for dy in (0, 1):
            xi, yi = int(u), int(v) + dy
            if 0 <= xi < W and 0 <= yi < H:
                floor[yi * W + xi] = 230
u_floor = bytes([110]) * (CW * CH)
v_floor = bytes([150]) * (CW * CH)

def rect(plane, stride, rows, x0, y0, x1, y1, val):
    x0, x1 = max(0, int(x0)), min(stride, int(x1))
    for y in range(max(0, int(y0)), min(rows, int(y1))):
        plane[y * stride + x0:y * stride + x1] = bytes([val]) * max(0, x1 - x0)

n = int(a.seconds * FPS)
with open(os.path.join(a.dir, "raw.bin"), "wb") as raw, open(os.path.join(a.dir, "frames.csv"), "w") as csv:
    csv.write("# format=I420 width=%d height=%d chroma_width=%d chroma_height=%d frame_bytes=%d\n"
              % (W, H, CW, CH, W * H + 2 * CW * CH))
    csv.write("# scene: court, two players, one ball on an arc\n")
    csv.write("frame,sensor_timestamp_ns,exposure_ns,iso,frame_duration_ns,rolling_shutter_skew_ns\n")
    for i in range(n):
        t = i / FPS
        y, u, v = bytearray(floor), bytearray(u_floor), bytearray(v_floor)
        for k, (px, speed) in enumerate(((0.30, 40), (0.65, -30))):
            x = (px * W + speed * t * W / 640) % W
            top, h = H * (0.45 + 0.08 * k), H * 0.28
            rect(y, W, H, x, top, x + W * 0.035, top + h, 40)
            rect(u, CW, CH, x / 2, top / 2, (x + W * 0.035) / 2, (top + h) / 2, 128)
            rect(v, CW, CH, x / 2, top / 2, (x + W * 0.035) / 2, (top + h) / 2, 128)
        # The ball: one arc a second, left to right, apex near the top.
        ph = t % 1.5 / 1.5
        bx, by = W * (0.15 + 0.7 * ph), H * (0.75 - 2.4 * ph * (1 - ph))
        r = max(2, W // 160)
        for dy in range(-r, r + 1):
            half = int(math.sqrt(r * r - dy * dy))
            rect(y, W, H, bx - half, by + dy, bx + half + 1, by + dy + 1, 235)
        rect(u, CW, CH, (bx - r) / 2, (by - r) / 2, (bx + r) / 2 + 1, (by + r) / 2 + 1, 90)
        rect(v, CW, CH, (bx - r) / 2, (by - r) / 2, (bx + r) / 2 + 1, (by + r) / 2 + 1, 170)
        if a.darken_after is not None and t >= a.darken_after:
            y = bytearray(b // 3 for b in y)
        raw.write(y); raw.write(u); raw.write(v)
        ts = 1_000_000_000 + i * 1_000_000_000 // FPS
        csv.write("%d,%d,%d,%d,%d,%d\n" % (i, ts, EXPOSURE, ISO, 1_000_000_000 // FPS, SKEW))
with open(os.path.join(a.dir, "points.json"), "w") as f:
    json.dump({k: [round(c, 2) for c in proj(*xy)] for k, xy in POINTS.items()}, f)
