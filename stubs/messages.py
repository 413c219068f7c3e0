#!/usr/bin/env python3
"""Writes the messages the stand-in tracking server sends (stubs/server.py --send FILE): a small
ball classifier (one hidden unit on the patch's spread, so contrasty round things score high),
hints around the scene's ball path, the player-window schedule and a clip-crop request.

usage: messages.py FILE [--hints-after S] [--crops-after S]"""
import argparse, json

p = argparse.ArgumentParser()
p.add_argument("file")
p.add_argument("--model-after", type=float, default=1.0)
p.add_argument("--hints-after", type=float, default=2.0)
p.add_argument("--persons-after", type=float, default=2.5)
p.add_argument("--crops-after", type=float, default=3.5)
a = p.parse_args()
F = 16 * 16 * 3 + 8
W1 = [[0.0] for _ in range(F)]
W1[16 * 16 * 3 + 3] = [6.0]          # the patch's spread
model = {"W1": W1, "b1": [-0.3], "W2": [4.0], "b2": -1.0, "mu": [0.0] * F, "sd": [1.0] * F}
msgs = [
    {"after": a.model_after, "message": {"type": "model", "model": model, "threshold": 0.5,
                                         "ball_look": [90, 170, 12, 12]}},
    {"after": a.hints_after, "message": {"type": "hints", "hints": [[320, 130, 60], [160, 240, 60], [480, 240, 60]]}},
    {"after": a.persons_after, "message": {"type": "persons", "origin_ms": 0, "period_ms": 1000}},
    # t null: the server fills in the newest frame time it has seen.
    {"after": a.crops_after, "message": {"type": "crops", "t": None, "before": 2, "after": 0,
                                         "boxes": [[100, 140, 260, 330], [400, 100, 560, 300]],
                                         "cover": [[380, 80, 600, 320]]}},
]
json.dump(msgs, open(a.file, "w"))
