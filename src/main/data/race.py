"""Placeholder: see build.py."""


def build(res):
    pass
