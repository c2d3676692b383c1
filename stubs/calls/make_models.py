#!/usr/bin/env python3
"""Stand-in ONNX models for the call camera effects (plain stand-ins: no trained weights).

Writes the two files that CameraEffectModels loads from the class path, with the tensor names and
shapes its code reads: the segmenter answers with the first two input planes as its two output
planes, the face detector answers zeros (no face) on the YuNet outputs cls/obj/bbox/kps_{8,16,32}.
Run: python3 stubs/calls/make_models.py stubs/calls/call-effects/models
"""
import struct
import sys


def varint(n):
    out = b""
    while True:
        b = n & 0x7F
        n >>= 7
        out += bytes([b | (0x80 if n else 0)])
        if not n:
            return out


def field(num, wire, payload):
    key = varint(num << 3 | wire)
    if wire == 0:
        return key + varint(payload)
    return key + varint(len(payload)) + payload


def s(num, text):
    return field(num, 2, text.encode())


def tensor(name, dims, data_type, raw):
    return b"".join(field(1, 0, d) for d in dims) + field(2, 0, data_type) + s(8, name) + field(9, 2, raw)


def int64s(name, values):
    return tensor(name, [len(values)], 7, b"".join(struct.pack("<q", v) for v in values))


def value_info(name, dims):
    shape = b"".join(field(1, 2, field(1, 0, d) if isinstance(d, int) else s(2, d)) for d in dims)
    return s(1, name) + field(2, 2, field(1, 2, field(1, 0, 1) + field(2, 2, shape)))


def node(op, inputs, outputs, attrs=b""):
    return b"".join(s(1, i) for i in inputs) + b"".join(s(2, o) for o in outputs) + s(4, op) + attrs


def model(graph):
    return field(1, 0, 8) + s(2, "garsario-stand-in") + field(7, 2, graph) + field(8, 2, field(2, 0, 13))


def segmenter():
    graph = field(1, 2, node("Slice", ["x", "starts", "ends", "axes"], ["save_infer_model/scale_0.tmp_1"]))
    graph += s(2, "pphumanseg-stand-in")
    for init in (int64s("starts", [0]), int64s("ends", [2]), int64s("axes", [1])):
        graph += field(5, 2, init)
    graph += field(11, 2, value_info("x", [1, 3, 192, 192]))
    graph += field(12, 2, value_info("save_infer_model/scale_0.tmp_1", [1, 2, 192, 192]))
    return model(graph)


def detector():
    zero = field(5, 2, s(1, "value") + field(20, 0, 4) + field(5, 2, tensor("", [1], 1, struct.pack("<f", 0.0))))
    graph = b""
    outputs = []
    for stride in (8, 16, 32):
        cells = (640 // stride) ** 2
        for kind, width in (("cls", 1), ("obj", 1), ("bbox", 4), ("kps", 10)):
            name = "%s_%d" % (kind, stride)
            graph += field(1, 2, node("ConstantOfShape", ["shape_" + name], [name], zero))
            graph += field(5, 2, int64s("shape_" + name, [1, cells, width]))
            outputs.append(value_info(name, [1, cells, width]))
    graph += s(2, "yunet-stand-in")
    graph += field(11, 2, value_info("input", [1, 3, 640, 640]))
    graph += b"".join(field(12, 2, o) for o in outputs)
    return model(graph)


if __name__ == "__main__":
    target = sys.argv[1]
    with open(target + "/human_segmentation_pphumanseg_2023mar.onnx", "wb") as f:
        f.write(segmenter())
    with open(target + "/face_detection_yunet_2023mar.onnx", "wb") as f:
        f.write(detector())
