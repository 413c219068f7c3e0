#!/usr/bin/env python3
"""Makes the stand-in for yolox_nano.onnx (stubs/; the real model can't be had here): the same
input (images, 1x3x416x416, planar BGR 0-255) and output (1x3549x85: cx, cy, w, h, obj, classes
per grid cell at strides 8, 16, 32). Its rows are computed from the picture: for each stride-8
cell, obj is the share of dark pixels (channel mean under 70) in a 16x64 upright window around
the cell, to the fourth power, with a fixed 16x64 box; person is the only class. The coarser
strides' rows are zero. Written as plain protobuf, no onnx package needed.

usage: person_model.py OUT.onnx"""
import math, struct, sys

def varint(n):
    out = b""
    while True:
        b = n & 0x7F
        n >>= 7
        out += bytes([b | (0x80 if n else 0)])
        if not n:
            return out

def key(field, wire): return varint(field << 3 | wire)
def ln(field, data): return key(field, 2) + varint(len(data)) + data
def vi(field, n): return key(field, 0) + varint(n & 0xFFFFFFFFFFFFFFFF)
def s(field, text): return ln(field, text.encode())

FLOAT, INT64 = 1, 7
def tensor(name, dims, floats=None, ints=None):
    t = b"".join(vi(1, d) for d in dims) + vi(2, FLOAT if floats is not None else INT64) + s(8, name)
    raw = struct.pack("<%df" % len(floats), *floats) if floats is not None else struct.pack("<%dq" % len(ints), *ints)
    return t + ln(9, raw)

def attr_ints(name, vals): return s(1, name) + b"".join(vi(8, v) for v in vals) + vi(20, 7)
def attr_int(name, v): return s(1, name) + vi(3, v) + vi(20, 2)
def attr_tensor(name, t): return s(1, name) + ln(5, t) + vi(20, 4)
def node(op, ins, outs, *attrs):
    return b"".join(s(1, i) for i in ins) + b"".join(s(2, o) for o in outs) + s(3, outs[0]) + s(4, op) \
        + b"".join(ln(5, a) for a in attrs)
def value(name, dims):
    shape = b"".join(ln(1, vi(1, d)) for d in dims)
    return s(1, name) + ln(2, ln(1, vi(1, FLOAT) + ln(2, shape)))

row = [0.5, 0.5, math.log(16 / 8), math.log(64 / 8), 0.0, 1.0] + [0.0] * 79
onehot = [0.0] * 85
onehot[4] = 1.0
inits = [tensor("dark_at", [], [70.0]), tensor("dark_scale", [], [1 / 30.0]), tensor("one", [], [1.0]),
         tensor("row", [1, 1, 85], row), tensor("obj_col", [1, 1, 85], onehot),
         tensor("cells", [3], ints=[1, 2704, 1]), tensor("rest_shape", [3], ints=[1, 845, 85])]
nodes = [
    node("ReduceMean", ["images"], ["mean"], attr_ints("axes", [1]), attr_int("keepdims", 1)),
    node("Sub", ["dark_at", "mean"], ["below"]),
    node("Mul", ["below", "dark_scale"], ["scaled"]),
    node("Relu", ["scaled"], ["pos"]),
    node("Min", ["pos", "one"], ["dark"]),
    node("AveragePool", ["dark"], ["share"], attr_ints("kernel_shape", [64, 16]),
         attr_ints("strides", [8, 8]), attr_ints("pads", [28, 4, 28, 4])),
    node("Mul", ["share", "share"], ["sq"]),
    node("Mul", ["sq", "sq"], ["obj"]),
    node("Reshape", ["obj", "cells"], ["obj_rows"]),
    node("Mul", ["obj_rows", "obj_col"], ["obj_part"]),
    node("Add", ["obj_part", "row"], ["fine"]),
    node("ConstantOfShape", ["rest_shape"], ["rest"], attr_tensor("value", tensor("zero", [1], [0.0]))),
    node("Concat", ["fine", "rest"], ["output"], attr_int("axis", 1)),
]
graph = b"".join(ln(1, n) for n in nodes) + s(2, "person_stand_in") + b"".join(ln(5, t) for t in inits) \
    + ln(11, value("images", [1, 3, 416, 416])) + ln(12, value("output", [1, 3549, 85]))
model = vi(1, 7) + s(2, "stubs/person_model.py") + ln(7, graph) + ln(8, s(1, "") + vi(2, 13))
open(sys.argv[1], "wb").write(model)
