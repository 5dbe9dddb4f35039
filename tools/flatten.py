#!/usr/bin/env python3
"""Turns the resolved library tree of tools/deps.xml into plain jars Maven can put on a class path.

Maven puts no AAR on a class path and keeps the nearest version of a library where Gradle keeps the
highest, so this picks the highest version of each library seen in the verbose tree, then
  plan <dir>:    writes <dir>/fetch.xml, which names each chosen artifact once, without its own deps;
  install <dir>: unpacks the fetched files into the file repository <dir>/repo as group "flat.<group>",
                 with the poms flat:main:1 and flat:test:1 listing them, and keeps each AAR's res/ and
                 package name for aapt (<dir>/res, <dir>/aapt-libs.txt).
"""
import os, re, shutil, sys, zipfile
from pathlib import Path

M2 = Path.home() / ".m2" / "repository"
COORD = re.compile(r"([\w.\-]+):([\w.\-]+):(jar|aar|pom|bundle)(?::[\w.\-]+)?:([\w.\-+]+):(compile|runtime|test|provided)")


def version_key(v):
    parts = []
    for p in re.split(r"[.\-]", v):
        parts.append((1, int(p), "") if p.isdigit() else (0, 0, p))
    # a release sorts above its own alpha/beta/rc
    return parts + [(0.5, 0, "")]


def packaging(g, a, v, kind):
    pom = M2 / g.replace(".", "/") / a / v / f"{a}-{v}.pom"
    m = re.search(r"<packaging>(\w+)</packaging>", pom.read_text()) if pom.exists() else None
    p = m.group(1) if m else kind
    return {"bundle": "jar"}.get(p, p)


def chosen(d):
    best = {}
    for line in (d / "tree.txt").read_text().splitlines()[1:]:
        m = COORD.search(line)
        if not m:
            continue
        g, a, kind, v, scope = m.groups()
        main = scope in ("compile", "runtime")
        old = best.get((g, a))
        if old is None or version_key(v) > version_key(old[0]):
            best[(g, a)] = (v, kind, main or (old is not None and old[2]))
        elif main:
            best[(g, a)] = (old[0], old[1], True)
    out = []
    for (g, a), (v, kind, main) in sorted(best.items()):
        p = packaging(g, a, v, kind)
        if p in ("jar", "aar"):
            out.append((g, a, v, p, main))
    return out


def plan(d):
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{p}</type>"
        "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n"
        for g, a, v, p, _ in chosen(d))
    (d / "fetch.xml").write_text(
        '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
        "<groupId>local</groupId><artifactId>fetch</artifactId><version>1</version><packaging>pom</packaging>\n"
        f"<dependencies>\n{deps}</dependencies></project>\n")


def put(repo, g, a, v, data):
    base = repo / "flat" / g.replace(".", "/") / a / v
    base.mkdir(parents=True, exist_ok=True)
    (base / f"{a}-{v}.jar").write_bytes(data)
    (base / f"{a}-{v}.pom").write_text(
        '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
        f"<groupId>flat.{g}</groupId><artifactId>{a}</artifactId><version>{v}</version></project>\n")
    return f"flat.{g}", a, v


def fix_res(text):
    # aapt2 syntax and an API 31 attribute that Debian's aapt and framework-res.apk don't know
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    return re.sub(r'\s*<item name="android:lStar">[^<]*</item>|\s*<attr name="android:lStar"/>|\s*android:lStar="[^"]*"', "", text)


def install(d):
    repo, res = d / "repo", d / "res"
    shutil.rmtree(repo, ignore_errors=True)
    shutil.rmtree(res, ignore_errors=True)
    groups = {True: [], False: []}
    libs = []
    for g, a, v, p, main in chosen(d):
        f = d / "files" / f"{g}.{a}-{v}.{p}"
        if p == "jar":
            groups[main].append(put(repo, g, a, v, f.read_bytes()))
            continue
        with zipfile.ZipFile(f) as z:
            names = z.namelist()
            if "classes.jar" in names:
                groups[main].append(put(repo, g, a, v, z.read("classes.jar")))
            for n in names:
                if n.startswith("libs/") and n.endswith(".jar"):
                    groups[main].append(put(repo, g, f"{a}-{Path(n).stem}", v, z.read(n)))
            rtxt = z.read("R.txt").decode() if "R.txt" in names else ""
            if not rtxt.strip():
                continue
            pkg = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
            target = res / f"{g}.{a}"
            for n in names:
                if n.startswith("res/") and not n.endswith("/"):
                    out = target / n
                    out.parent.mkdir(parents=True, exist_ok=True)
                    data = z.read(n)
                    out.write_bytes(fix_res(data.decode()).encode() if n.endswith(".xml") else data)
            if target.exists():
                libs.append((str(target / "res"), pkg))
    for main, name in ((True, "main"), (False, "test")):
        deps = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version></dependency>\n"
                       for g, a, v in groups[main])
        base = repo / "flat" / name / "1"
        base.mkdir(parents=True, exist_ok=True)
        (base / f"{name}-1.pom").write_text(
            '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
            f"<groupId>flat</groupId><artifactId>{name}</artifactId><version>1</version><packaging>pom</packaging>\n"
            f"<dependencies>\n{deps}</dependencies></project>\n")
    (d / "aapt-libs.txt").write_text("".join(f"{r} {p}\n" for r, p in libs))


if __name__ == "__main__":
    {"plan": plan, "install": install}[sys.argv[1]](Path(sys.argv[2]))
