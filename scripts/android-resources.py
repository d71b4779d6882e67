#!/usr/bin/env python3
"""Build step run by Maven (exec-maven-plugin, generate-sources).

1. Unpacks every AAR that maven-dependency-plugin copied to target/aars/{main,test}: the classes
   (classes.jar, libs/*.jar) go into target/classes or target/test-classes, so kotlinc, javac
   and surefire see them; the res/ folders are staged for aapt.
2. Rewrites the AARs' resources that Debian's aapt 10 (API 29 framework) rejects.
3. Stages src/main/res (res/navigation becomes res/xml, which aapt 10 accepts).
4. Runs aapt: R.java for the project's package and every AAR package into
   target/generated-sources/r, and the resources APK target/resources.ap_ that Robolectric reads.

Usage: android-resources.py <target dir>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"

target = os.path.abspath(sys.argv[1])
base = os.path.dirname(target)
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
project_res = os.path.join(base, "src", "main", "res")
staging = os.path.join(target, "res-staging")
gen = os.path.join(target, "generated-sources", "r")


def unpack_classes(aar, out_dir):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with z.open(name) as jar_file:
                    data = jar_file.read()
                tmp = os.path.join(target, "aar-tmp.jar")
                with open(tmp, "wb") as f:
                    f.write(data)
                with zipfile.ZipFile(tmp) as jar:
                    for entry in jar.namelist():
                        if not entry.endswith("/"):
                            jar.extract(entry, out_dir)
                os.remove(tmp)


MACRO = re.compile(r'<macro name="([^"]+)">([^<]*)</macro>')


def fix_values(text, macros):
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr\s+format="[^"]*"\s+name="(android:[^"]+)"', r'<attr name="\1"', text)
    text = re.sub(r'<attr\s+name="(android:[^"]+)"\s+format="[^"]*"', r'<attr name="\1"', text)
    text = re.sub(r'<dimen\s+name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    text = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', '', text)
    text = MACRO.sub('', text)
    return fix_any(text, macros)


def fix_any(text, macros):
    text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
    text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], text)
    return text


def stage_aar_res(aar, out_dir):
    """Copies the AAR's res/ into out_dir with the rewrites aapt 10 needs; returns its package."""
    with zipfile.ZipFile(aar) as z:
        package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
        names = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        macros = {}
        for name in names:
            if name.endswith(".xml") and "/values" in name:
                for m in MACRO.finditer(z.read(name).decode("utf-8")):
                    macros[m.group(1)] = m.group(2)
        for name in names:
            folder = name.split("/")[1]
            level = re.search(r'-v(\d+)', folder)
            if level and int(level.group(1)) > 29:
                continue
            data = z.read(name)
            if name.endswith(".xml"):
                text = data.decode("utf-8")
                if folder.startswith("values"):
                    text = fix_values(text, macros)
                else:
                    text = fix_any(text, macros).replace('"@id/', '"@+id/')
                data = text.encode("utf-8")
            path = os.path.join(out_dir, name[len("res/"):])
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(data)
    return package


def stage_project_res(out_dir):
    os.makedirs(out_dir)
    for root, _, files in os.walk(project_res):
        for name in files:
            src = os.path.join(root, name)
            rel = os.path.relpath(src, project_res)
            folder = rel.split(os.sep)[0]
            if folder == "navigation":
                rel = os.path.join("xml", *rel.split(os.sep)[1:])
            dst = os.path.join(out_dir, rel)
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            if name.endswith(".xml"):
                with open(src, encoding="utf-8") as f:
                    text = f.read().replace("@navigation/", "@xml/")
                with open(dst, "w", encoding="utf-8") as f:
                    f.write(text)
            else:
                shutil.copyfile(src, dst)


def main():
    shutil.rmtree(staging, ignore_errors=True)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    stamp = os.path.join(target, "aars", ".unpacked")
    res_dirs, packages = [], []
    for scope, out in (("main", "classes"), ("test", "test-classes")):
        folder = os.path.join(target, "aars", scope)
        if not os.path.isdir(folder):
            continue
        for aar in sorted(os.listdir(folder)):
            path = os.path.join(folder, aar)
            if not os.path.exists(stamp):
                unpack_classes(path, os.path.join(target, out))
            if scope == "main":
                res_dir = os.path.join(staging, aar[:-len(".aar")])
                packages.append(stage_aar_res(path, res_dir))
                if os.path.isdir(res_dir):
                    res_dirs.append(res_dir)
    open(stamp, "w").close()

    own = os.path.join(staging, "_project")
    stage_project_res(own)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
               "-I", FRAMEWORK_RES, "-S", own]
    for res_dir in res_dirs:
        command += ["-S", res_dir]
    command += ["--extra-packages", ":".join(sorted(set(packages))),
                "-J", gen, "-F", os.path.join(target, "resources.ap_")]
    sys.exit(subprocess.run(command).returncode)


if __name__ == "__main__":
    main()
